package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Forwards fetch results for one audio item to the owning activity.
 */
final class TrackInfoFetchListener
        implements FetchSource.FetchListener
{

    private final AudioItem item;

    final Audio243109 owner;

    TrackInfoFetchListener(Audio243109 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedResult r)
    {
        Audio243109.access$3100(owner, item, r);
    }

    @Override
    public final void onFailed(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; other failure codes are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
