/*
 * Binds a Playlist's tracks to list rows. A null playlist shows no rows. The current row also
 * shows the playlist's playerState name unless playback is Stopped. Taps and long presses pass the
 * row's adapter position to the two listener interfaces given to the constructor. The adapter does
 * not watch the playlist, so a new playlist goes through setPlaylist.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: each shows its track's title and description, and the
 * current track shows the player's state. A tap selects the track; a long press opens its menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, PlaylistItemListener itemListener,
            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since any track or the current index may differ.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        // The bounds check returns null for an out-of-range position, and onBindViewHolder then
        // blanks that row's text.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so onBindViewHolder, which uses playlist without a
        // null check, is never reached.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false takes layout params from the list but leaves attaching the
        // row to RecyclerView.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // The description line is hidden when absent or empty, so the row shows just the title.
        holder.description.setVisibility(item == null || item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Recycled views keep their old visibility, so a row that was once current must hide
            // its state label again here.
            holder.state.setVisibility(View.GONE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        /**
         * The views are looked up once per holder and reused each time the row is rebound.
         */
        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
            // pending; the listener receives it unchanged.
            itemListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The track's menu items come from the listener, which receives the same adapter
            // position as a tap.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
