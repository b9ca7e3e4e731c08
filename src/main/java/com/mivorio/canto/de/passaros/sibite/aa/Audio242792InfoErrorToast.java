package com.mivorio.canto.de.passaros.sibite.aa;

import android.widget.Toast;

final class Audio242792InfoErrorToast implements Runnable {
	final Audio242792 this$0;

	Audio242792InfoErrorToast(Audio242792 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
