package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio242046FetchListener implements FetchSource.FetchListener {

	final Audio242046 activity;
	final AudioItem item;

	Audio242046FetchListener(Audio242046 audio242046, AudioItem audioitem) { activity = audio242046; item = audioitem; }

	@Override
	public final void onLoaded(LoadedResult loadedResult) {
		activity.showTrackInfo(item, loadedResult);
	}

	@Override
	public final void onError(String response, int status) {
		// Only statuses -3 and -1 keep the response text; every other status is ignored.
		switch(status) {
		default: break;
		case -3:
		case -1:
			activity.lastInfoHtml = response;
			break;
		}
	}
}
