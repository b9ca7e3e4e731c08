package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242794ShowOwnInfo implements Runnable {
    final Audio242794 this$0;
    final AudioItem item;

    Audio242794ShowOwnInfo(Audio242794 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = this.item.title;
        // Cleared so values from the previously shown item do not carry over.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
