/*
 * Metadata callback tied to one AudioItem that turns a TrackInfo answer into the owner's track
 * info dialog.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio243109MetadataCallback
        implements MetadataCallback
{

    private final AudioItem item;

    final Audio243109 owner;

    Audio243109MetadataCallback(Audio243109 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills the track info fields, using empty strings when trackInfo is null,
     * then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.collapseRefreshAction();
        // The title always comes from the item, even when trackInfo is present.
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, and the description always comes from the
        // item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Play and pause buttons are refreshed only after all the fields are set, just before
        // dialog 2 opens.
        owner.updatePlayPauseButtons();
        owner.showDialog(2);
    }
}
