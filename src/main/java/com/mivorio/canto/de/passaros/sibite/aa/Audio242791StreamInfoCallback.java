/*
 * Passes live stream info for one AudioItem to showTrackInfo; on error, only codes -3 and -1 store
 * the failing url in lastFailedUrl, and any other code returns with no change.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242791StreamInfoCallback
    implements LiveStreamInfoTask.DialogCallback
{

    Audio242791StreamInfoCallback(Audio242791 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        audio.lastFailedUrl = url;
    }

    final Audio242791 audio;
    final AudioItem item;
}
