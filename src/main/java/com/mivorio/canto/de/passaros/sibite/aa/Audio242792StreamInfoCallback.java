package com.mivorio.canto.de.passaros.sibite.aa;

/**
 * Bound to one item; a successful result is forwarded together with that item.
 */
final class Audio242792StreamInfoCallback implements LiveStreamInfoTask.DialogCallback {
	final Audio242792 this$0;
	final AudioItem val$item;

	Audio242792StreamInfoCallback(Audio242792 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onError(String text, int code) {
		// Only codes -3 and -1 record the text; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastFailedStream = text;
		}
	}
}
