package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755ShowOwnInfo implements Runnable
{
    final Audio238755 this$0;
    final AudioItem val$item;

    Audio238755ShowOwnInfo(Audio238755 pRiddler, AudioItem item)
    {
        this$0 = pRiddler;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the TrackInfoCallback with no info.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
