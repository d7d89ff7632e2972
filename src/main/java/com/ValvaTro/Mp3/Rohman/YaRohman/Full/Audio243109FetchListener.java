/*
 * Fetch listener tied to one AudioItem: a loaded result is passed with that item to the owner's
 * showTrackInfo, and some errors record the failing uri on the owner.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

final class Audio243109FetchListener
        implements FetchSource.FetchListener
{

    private final AudioItem item;

    final Audio243109 owner;

    Audio243109FetchListener(Audio243109 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedResult result)
    {
        // The item given at construction is used, not anything taken from the result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep the failed stream's uri in lastBadStreamUri; other failure
        // codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadStreamUri = uri;
                break;
            default:
                break;
        }
    }
}
