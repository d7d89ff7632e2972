package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class TrackInfoMetadataCallback
        implements MetadataCallback
{

    private final AudioItem item;

    final Audio243109 owner;

    TrackInfoMetadataCallback(Audio243109 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and fills the track info fields, using empty strings when trackinfo is null,
     * then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio243109.access$5100(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No shoutcast data comes from metadata, so the field is cleared to avoid showing a
        // previous track's value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio243109.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio243109.access$5300(owner);
        owner.showDialog(2);
    }
}
