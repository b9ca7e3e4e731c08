package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794AssetInfoCallback implements TrackInfoCallback {
    final Audio242794 this$0;
    final AudioItem item;

    Audio242794AssetInfoCallback(Audio242794 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the new track info.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast section is cleared for every item, with or without track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.resetTrackInfoScroll();
        // Set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
