package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242801StreamInfoCallback
    implements LiveStreamInfoTask.DialogCallback
{

    /**
     * Keeps the owning Audio242801 and the item so the callback can act on them when it fires.
     */
    Audio242801StreamInfoCallback(Audio242801 paramAudio, AudioItem paramAudioItem)
    {
        owner = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 argResult)
    {
        owner.showTrackInfo(item, argResult);
    }

    @Override
    public final void onError(String argHtml, int argReturnValue)
    {
        // Only return values -3 and -1 keep the HTML in owner.lastFailedStream; any other failure is
        // ignored.
        if ((argReturnValue == -3) || (argReturnValue == -1)) {
            owner.lastFailedStream = argHtml;
        }
    }

    final Audio242801 owner;
    final AudioItem item;
}
