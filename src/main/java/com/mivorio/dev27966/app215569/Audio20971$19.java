package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20971$19 implements Runnable {

	final Audio20971 this$0;
	
	Audio20971$19(Audio20971 audio20971) {
		this$0 = audio20971;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears.
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
