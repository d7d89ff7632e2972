/*
 * Fills the activity's track info fields for one item, then replaces the DIALOG_GET_TRACK_INFO
 * dialog with DIALOG_TRACK_INFO. Title and description always come from the item. Artist, album
 * and year come from trackInfo, or become empty strings when it is null. The shoutcast field is
 * always cleared.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239807MetadataCallback implements MetadataCallback {
	
	final AudioItem item;
	final Audio239807 outer;

	Audio239807MetadataCallback(Audio239807 outer_, AudioItem item_) {
		outer = outer_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {				
		
		outer.removeDialog(Audio239807.DIALOG_GET_TRACK_INFO);
		outer.collapseRefreshAction();
		
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackInfoArtist 		= trackInfo.artist;
			outer.trackInfoAlbum		= trackInfo.album;
			outer.trackInfoYear			= trackInfo.year;
		}
		else {
			// Blank out entries
			outer.trackInfoArtist		= "";
			outer.trackInfoAlbum		= "";
			outer.trackInfoYear			= "";
		}
		
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Update buttons stuff based on the show info state
		outer.updatePlayPauseButtons();
		outer.showDialog(Audio239807.DIALOG_TRACK_INFO);
	}
}
