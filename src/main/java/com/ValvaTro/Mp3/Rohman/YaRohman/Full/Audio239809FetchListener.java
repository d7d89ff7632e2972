/*
 * Forwards fetch results for one item to its owner: a successful load shows the track info. Errors
 * with reason -3 or -1 store the passed string as lastBadStreamUri, and other reasons are ignored.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio239809FetchListener implements FetchSource.FetchListener
{
    private final AudioItem item;
    private final Audio239809 owner;

    Audio239809FetchListener(Audio239809 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadedResult info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int reason)
    {
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadStreamUri = html;
            }
    }
}
