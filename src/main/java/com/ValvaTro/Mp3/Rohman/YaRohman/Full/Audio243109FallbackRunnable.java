package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Shows dialog 2 with only the item's title and description when no metadata is available; all
 * other fields are cleared.
 */
final class TrackInfoFallbackRunnable
  implements Runnable
{

    private final AudioItem item;

    final Audio243109 owner;

    TrackInfoFallbackRunnable(Audio243109 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio243109.access$5100(owner);
        Audio243109.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243109.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
