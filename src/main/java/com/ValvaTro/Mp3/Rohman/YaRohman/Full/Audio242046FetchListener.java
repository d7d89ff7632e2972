package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio242046FetchListener implements FetchSource.FetchListener {

	final Audio242046 activity;
	final AudioItem item;

	Audio242046FetchListener(Audio242046 owner, AudioItem track) { activity = owner; item = track; }

	@Override
	public final void onLoaded(LoadedResult loadedResult) {
		activity.showTrackInfo(item, loadedResult);
	}

	@Override
	public final void onError(String uri, int status) {
		// Only statuses -3 and ERROR_NO_STATUS_PAGE keep the stream URI; every other status is ignored.
		switch(status) {
		// Default only catches statuses the other labels do not name, so placing it first changes
		// nothing.
		default: break;
		case -3:
		case FetchSource.ERROR_NO_STATUS_PAGE:
			activity.lastBadStreamUri = uri;
			break;
		}
	}
}
