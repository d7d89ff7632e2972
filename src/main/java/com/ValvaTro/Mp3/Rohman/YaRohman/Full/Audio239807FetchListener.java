/*
 * Passes a loaded result for one item to the activity's showTrackInfo. On error it keeps the
 * response text as lastBadStreamUri, but only for status -3 or ERROR_NO_STATUS_PAGE; other
 * statuses are ignored.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239807FetchListener implements FetchSource.FetchListener {
    final AudioItem item;
    final Audio239807 outer;
    
    Audio239807FetchListener(Audio239807 outer_, AudioItem item_) {
	outer = outer_;
	item = item_;
    }
    
    @Override
    public final void onLoaded(LoadedResult result) {
	outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String response, int status) {
	// Only these error codes keep the response text
	switch (status) {
	    case -3:
	    case FetchSource.ERROR_NO_STATUS_PAGE:
		outer.lastBadStreamUri = response;
		break;
	    default:
		break;
	}
    }
    
}
