/*
 * Passes a fetched result for one item to the activity's showTrackInfo; on error it shows nothing
 * and only records the stream URI for some codes.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio241928FetchListener implements FetchSource.FetchListener {
  final Audio241928 audio;
  final AudioItem item;

  Audio241928FetchListener(Audio241928 pActivity, AudioItem pItem) {
    audio = pActivity;
    item = pItem;
  }
  
  @Override
  final public void onLoaded(LoadedResult pResult) {
    audio.showTrackInfo(item, pResult);
  }
  
  @Override
  final public void onError(String pUri, int pErrorCode) {
    switch (pErrorCode) {
      // Only error codes -3 and ERROR_NO_STATUS_PAGE keep the stream URI; all others are ignored.
      case -3:
      case FetchSource.ERROR_NO_STATUS_PAGE:
        // A later bad URI overwrites any earlier one.
        audio.lastBadStreamUri = pUri;
        break;
      default:
        break;
    }
  }
}
