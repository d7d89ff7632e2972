/*
 * Callback that receives metadata for one track and shows it in the owning activity's track info
 * dialog.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio242046MetadataCallback implements MetadataCallback {

	final Audio242046 activity;
	/**
	 * Supplies the title and description, which are used whether or not metadata arrived.
	 */
	final AudioItem item;

	Audio242046MetadataCallback(Audio242046 owner, AudioItem track) { activity = owner; item = track; }

	/**
	 * Clears the progress dialog, fills the track info fields, blank when no metadata arrived,
	 * then shows IDD_TRACK_INFO.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio242046.IDD_METADATA);
		activity.collapseRefreshAction();
		activity.trackInfoTitle = item.title;
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank on this path, even when metadata is present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The play/pause buttons are refreshed after the fields are set and just before the dialog
		// opens.
		activity.updatePlayPauseButtons();
		activity.showDialog(Audio242046.IDD_TRACK_INFO);
	}
}
