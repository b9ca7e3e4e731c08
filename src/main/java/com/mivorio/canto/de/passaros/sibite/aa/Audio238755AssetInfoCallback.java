package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio238755AssetInfoCallback implements TrackInfoCallback
{
    final Audio238755 this$0;
    final AudioItem val$item;

    Audio238755AssetInfoCallback(Audio238755 pRiddler, AudioItem item)
    {
        this$0 = pRiddler;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null info gives empty strings rather than nulls. Title and description always come
        // from the captured item.
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        // Set before showDialog(2) so the dialog sees that track info is showing.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
