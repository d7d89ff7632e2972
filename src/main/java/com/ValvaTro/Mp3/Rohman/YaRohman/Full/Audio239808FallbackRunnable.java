/*
 * Runnable that shows track info for an item without fetched metadata. It removes dialog 3, fills
 * the activity's track-info fields from the item's title and description, and blanks artist,
 * album, year and shoutcast. It then resets the info scroll and shows dialog 2.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239808FallbackRunnable implements Runnable {

    final Audio239808 audio;

    final AudioItem item;

    Audio239808FallbackRunnable(Audio239808 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Unlike the metadata callback, updatePlayPauseButtons runs before the fields are set here.
        audio.collapseRefreshAction();
        audio.updatePlayPauseButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast =
                "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
