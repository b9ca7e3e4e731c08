package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755StreamInfoCallback implements LiveStreamInfoTask.DialogCallback
{
    final Audio238755 owner;
    final AudioItem item;

    Audio238755StreamInfoCallback(final Audio238755 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 streamInfo)
    {
        // Forwards the stream info together with the captured item to showTrackInfo.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the stream URL in lastFailedStream. Any other code leaves it unchanged.
        switch(code)
        {
        case -3:
        case -1:
            owner.lastFailedStream = url;
            break;

        default:
            return;
        }
    }
}
