/*
 * Shows track info built only from the item's own title and description, blanking artist, album,
 * year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio241928FallbackRunnable implements Runnable {
  final Audio241928 audio;
  final AudioItem item;

  Audio241928FallbackRunnable(Audio241928 pActivity, AudioItem pItem) {
    audio = pActivity;
    item = pItem;
  }
  
  @Override
  final public void run() {
    audio.removeDialog(3);
    audio.collapseRefreshAction();
    audio.updatePlayPauseButtons();
    // All these fields are set before showDialog(2) runs.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
