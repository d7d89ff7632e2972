package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * Forwards fetch results for one audio item to the owning activity.
 */
final class Audio243109FetchListener
        implements FetchSource.FetchListener
{

    private final AudioItem item;

    final Audio243109 owner;

    Audio243109FetchListener(Audio243109 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedResult r)
    {
        owner.showTrackInfo(item, r);
    }

    @Override
    public final void onError(String s, int i)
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
