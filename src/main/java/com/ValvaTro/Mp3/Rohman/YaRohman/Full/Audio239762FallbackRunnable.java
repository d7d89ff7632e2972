package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Shows the info dialog with only the item's title and description when no metadata is available.
 */
final class Audio239762FallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio239762 outer;

	Audio239762FallbackRunnable(Audio239762 outer_, AudioItem item_) {
		outer = outer_;
		item = item_;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed and the spinner stopped before the info dialog appears.
		outer.removeDialog(3);
		outer.collapseRefreshAction();
		outer.updatePlayPauseButtons();
		
		// Use a fallback mechanism and just show a simple
		// dialog with a title for the item
		
		outer.trackInfoTitle		= item.title;
		outer.trackInfoArtist		= "";
		outer.trackInfoAlbum		= "";
		outer.trackInfoYear			= "";
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
