package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242793StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242793 audio;
	final AudioItem item;

	Audio242793StreamInfoCallback( final Audio242793 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult( final TrackInfo2 audioResult ) {
	    this.audio.showTrackInfo( this.item, audioResult );
    }

	/**
	 * Only error codes -3 and -1 store the message text. Any other code is dropped.
	 */
	@Override
    public final void onError( final String result, final int errorCode ) {
		if ( errorCode == -3 ) {
			this.audio.callbackMessage = result;
		} else if ( errorCode == -1 ) {
			this.audio.callbackMessage = result;
		}
    }
}
