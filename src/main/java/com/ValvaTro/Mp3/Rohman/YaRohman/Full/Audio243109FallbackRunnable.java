/*
 * Runnable that closes dialog 3 and opens the owner's track info dialog 2, filled only with the
 * item's title and description.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio243109FallbackRunnable
  implements Runnable
{

    private final AudioItem item;

    final Audio243109 owner;

    Audio243109FallbackRunnable(Audio243109 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.collapseRefreshAction();
        owner.updatePlayPauseButtons();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left from an earlier track
        // are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
