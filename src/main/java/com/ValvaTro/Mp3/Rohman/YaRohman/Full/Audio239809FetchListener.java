package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class TrackInfoFetchListener implements ShoutcastFetcher.FetchListener
{
    private final AudioItem item;
    private final Audio239809 owner;

    TrackInfoFetchListener(Audio239809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onInfoFetched(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onFetchFailed(String html, int reason)
    {
        // Only reasons -3 and -1 keep the returned HTML on the owner; every other reason is
        // ignored.
        switch (reason) {
            case -3:
            case -1:
                owner.lastHtml = html;
            }
    }
}
