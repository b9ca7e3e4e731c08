/*
 * Connects a live-stream info request to its owner: a successful result is shown for the item that
 * asked for it, and failing stream URLs are kept in owner.lastFailedStream.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242801StreamInfoCallback
    implements LiveStreamInfoTask.DialogCallback
{

    Audio242801StreamInfoCallback(Audio242801 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        // The item stored at construction is passed along, so the info is shown for the item that
        // started the request.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in owner.lastFailedStream; any other failure is
        // ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastFailedStream = url;
        }
    }

    final Audio242801 owner;
    final AudioItem item;
}
