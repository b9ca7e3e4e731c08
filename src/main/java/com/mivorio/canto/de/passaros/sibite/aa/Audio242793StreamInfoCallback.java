/*
 * Receives a LiveStreamInfoTask outcome for one AudioItem. A result goes to
 * Audio242793.showTrackInfo together with that item, while an error only records the failing URL
 * in lastFailedStream.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242793StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242793 audio;
	final AudioItem item;

	Audio242793StreamInfoCallback( final Audio242793 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult( final TrackInfo2 info ) {
	    this.audio.showTrackInfo( this.item, info );
    }

	/**
	 * Only error codes -3 and -1 store the stream URL. Any other code is dropped.
	 */
	@Override
    public final void onError( final String url, final int code ) {
		// Each -1 or -3 overwrites whatever URL was stored before, so only the latest one is kept.
		if ( code == -3 ) {
			this.audio.lastFailedStream = url;
		} else if ( code == -1 ) {
			this.audio.lastFailedStream = url;
		}
    }
}
