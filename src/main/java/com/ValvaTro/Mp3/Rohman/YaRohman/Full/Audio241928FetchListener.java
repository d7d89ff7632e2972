package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Listener for online info fetches on one item.
 */
final class Audio241928FetchListener implements FetchSource.FetchListener {
  final Audio241928 audio;
  final AudioItem item;

  Audio241928FetchListener(Audio241928 pActivity, AudioItem pItem) {
    audio = pActivity;
    item = pItem;
  }
  
  @Override
  final public void onLoaded(LoadedResult pSi) {
    audio.showTrackInfo(item, pSi);
  }
  
  @Override
  final public void onError(String pBadHtml, int pErrorCode) {
    switch (pErrorCode) {
      // Only error codes -3 and -1 keep the returned HTML on the activity; all others are ignored.
      case -3:
      case -1:
        audio.lastBadHtml = pBadHtml;
        break;
      default:
        break;
    }
  }
}
