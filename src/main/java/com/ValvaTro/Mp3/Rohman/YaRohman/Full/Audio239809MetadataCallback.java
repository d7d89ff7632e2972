/*
 * Metadata callback for one item. It removes dialog 3 and collapses the refresh action, then fills
 * the owner's track-info fields from the item and the returned metadata. Last, it marks track info
 * as showing, updates the play/pause buttons and shows dialog 2.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239809MetadataCallback implements MetadataCallback
{
    private final AudioItem item;
    private final Audio239809 owner;

    Audio239809MetadataCallback(Audio239809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);

        owner.collapseRefreshAction();

        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, so the dialog still opens with the
        // item's own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;

        owner.updatePlayPauseButtons();

        owner.showDialog(2);
    }
}
