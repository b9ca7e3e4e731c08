package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242791_16
    implements LiveStreamInfoTask.DialogCallback
{

    Audio242791_16(Audio242791 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 audioresult)
    {
        audio.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -3 and -1 record the failing URL on the activity. Every other code returns
        // with no change.
        case -3: 
        case -1: 
            break;
        }
        audio.lastFailedUrl = s;
    }

    final Audio242791 audio;
    final AudioItem item;
}
