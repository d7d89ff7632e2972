/*
 * Fills the activity's track info from fetched metadata and swaps dialog 3 for dialog 2; title and
 * description always come from the item, while only artist, album and year come from the metadata.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio241928MetadataCallback implements MetadataCallback {
  final Audio241928 audio;
  final AudioItem item;

  Audio241928MetadataCallback(Audio241928 pActivity, AudioItem pItem) {
    audio = pActivity;
    item = pItem;
  }
  
  @Override
  final public void onTrackInfo(TrackInfo pTrackInfo) {
    audio.removeDialog(3);
    audio.collapseRefreshAction();
    audio.trackInfoTitle = item.title;
    if (pTrackInfo != null) {
      audio.trackInfoArtist = pTrackInfo.artist;
      audio.trackInfoAlbum = pTrackInfo.album;
      audio.trackInfoYear = pTrackInfo.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.updatePlayPauseButtons();
    audio.showDialog(2);
  }
}
