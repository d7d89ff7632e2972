/*
 * Callback that copies received track metadata into the activity's track-info fields and then
 * shows dialog 2. The title and description always come from the item, and the shoutcast field is
 * always blanked.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239808MetadataCallback implements MetadataCallback {

    final Audio239808 audio;

    final AudioItem item;

    Audio239808MetadataCallback(Audio239808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.collapseRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier track are not
        // left in place.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast =
                "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.updatePlayPauseButtons();
        audio.showDialog(2);
    }

}
