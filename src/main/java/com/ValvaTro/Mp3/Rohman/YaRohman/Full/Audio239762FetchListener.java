/*
 * Passes a loaded result for one item to the activity's showTrackInfo. On error it keeps the URI
 * as lastBadStreamUri, but only for status -3 or ERROR_NO_STATUS_PAGE; other statuses are ignored.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239762FetchListener implements FetchSource.FetchListener {
    final AudioItem item;
    final Audio239762 outer;
    
    Audio239762FetchListener(Audio239762 outer_, AudioItem item_) {
	outer = outer_;
	item = item_;
    }
    
    @Override
    public final void onLoaded(LoadedResult result) {
	outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String uri, int status) {
	// Only these error codes keep the stream URI
	switch (status) {
	    case -3:
	    case FetchSource.ERROR_NO_STATUS_PAGE:
		outer.lastBadStreamUri = uri;
		break;
	    default:
		break;
	}
    }
    
}
