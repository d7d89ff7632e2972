package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a file or URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types, written in lower case in the screens' track_types arrays. A remote
     * playlist (an M3U or PLS file) is expanded into its entries by Playlist.PlaylistBuilder.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live; a PLAYLIST entry does not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public final String title;
    public final String description;
    /**
     * Not set by the constructor; null until filled in, and parcelled after the final fields.
     */
    public String album;
    public String artist;
    public String year;
    /** Asset name, file path or URL; also the track's key in the cache. */
    public final String uri;
    public final TrackType type;

    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** Shared stand-in for "no track"; it is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same; a null and a non-null never do.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * Type, uri and title must all match, nulls only matching nulls; description and the tag
     * fields are ignored.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file or URL track can be downloaded into the track cache. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** An asset's uri means nothing outside the app; a remote uri can go in a share text. */
    public boolean hasShareableUri() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take title, description
            // and uri in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
