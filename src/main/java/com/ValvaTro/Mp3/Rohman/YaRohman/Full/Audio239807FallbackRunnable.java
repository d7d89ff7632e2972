package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239807FallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio239807 outer;

	Audio239807FallbackRunnable(Audio239807 outer_, AudioItem item_) {
		outer = outer_;
		item = item_;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio239807.DIALOG_GET_TRACK_INFO);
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
		outer.showDialog(Audio239807.DIALOG_TRACK_INFO);
	}
}
