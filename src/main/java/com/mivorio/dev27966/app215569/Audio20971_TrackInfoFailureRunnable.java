/*
 * Closes dialog 3 on the Audio20971 screen it holds and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20971_TrackInfoFailureRunnable implements Runnable {

	final Audio20971 audio;
	
	Audio20971_TrackInfoFailureRunnable(Audio20971 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the message appears.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
