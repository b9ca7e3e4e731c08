package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755StreamInfoCallback implements LiveStreamInfoTask.DialogCallback
{
    final Audio238755 this$0;
    final AudioItem val$item;

    Audio238755StreamInfoCallback(final Audio238755 pRiddler, final AudioItem pitem)
    {
        this$0 = pRiddler;
        val$item = pitem;
    }

    @Override
    public final void onResult(TrackInfo2 streamInfo)
    {
        // Forwards the stream info together with the captured item to showTrackInfo.
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String html, int ResultId)
    {
        // Only results -3 and -1 store the HTML in lastFailedStream. Any other result leaves it unchanged.
        switch(ResultId)
        {
        case -3:
        case -1:
            this$0.lastFailedStream = html;
            break;

        default:
            return;
        }
    }
}
