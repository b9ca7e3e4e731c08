/*
 * Relays a LiveStreamInfoTask outcome for one AudioItem to Audio242798, sending results to
 * showTrackInfo and possibly recording a failing URL.
 */
package com.mivorio.canto.de.passaros.sibite.aa;

final class Audio242798StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242798 parent;
	final AudioItem item;

	Audio242798StreamInfoCallback( Audio242798 parent, AudioItem item ) {
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		parent.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only -1 and -3 keep url in parent.lastFailedStream; other codes are ignored here.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -1:
			case -3:
				// Case -1 has no statement of its own, so it falls through to this assignment, and
				// with no default any other code does nothing.
				parent.lastFailedStream = url;
		}
	}
}
