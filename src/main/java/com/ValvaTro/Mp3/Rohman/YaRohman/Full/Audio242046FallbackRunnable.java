/*
 * Runnable that shows the track info dialog using only the track's own title and description, for
 * when no metadata is available.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio242046FallbackRunnable implements Runnable {

	final Audio242046 activity;
	final AudioItem item;

	Audio242046FallbackRunnable(Audio242046 owner, AudioItem track) { activity = owner; item = track; }

	@Override
	public final void run() {
		activity.removeDialog(Audio242046.IDD_METADATA);
		activity.collapseRefreshAction();
		// The view is refreshed before the fields are set, unlike in Audio242046MetadataCallback.
		activity.updatePlayPauseButtons();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and stream fields are blanked, because the activity reuses these
		// fields for each dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio242046.IDD_TRACK_INFO);
	}


}
