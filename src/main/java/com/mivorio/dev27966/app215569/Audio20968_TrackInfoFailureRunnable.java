/*
 * Runnable posted to an Audio20968 screen when track info cannot be obtained. Its only state is
 * that screen.
 */
package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20968_TrackInfoFailureRunnable implements Runnable {

	final Audio20968 audio;

	Audio20968_TrackInfoFailureRunnable(Audio20968 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
				audio.removeDialog(3);
				// Removes dialog 3 and reports the failure with a toast instead.
				Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
