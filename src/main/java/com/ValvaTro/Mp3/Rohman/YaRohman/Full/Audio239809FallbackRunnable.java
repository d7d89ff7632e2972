/*
 * Shows track info for one item using only the item's own data. It removes dialog 3, collapses the
 * refresh action and updates the play/pause buttons. It then sets the title and description from
 * the item and blanks the artist, album, year and shoutcast fields before showing dialog 2.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239809FallbackRunnable implements Runnable
{
    private final AudioItem item;
    private final Audio239809 owner;

    Audio239809FallbackRunnable(Audio239809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);

        owner.collapseRefreshAction();

        owner.updatePlayPauseButtons();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        // The flag is set before showDialog so the owner knows the track-info dialog is open when
        // it is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
