/*
 * Runnable posted to an Audio20967 screen when track info cannot be obtained. The screen passed in
 * is its only state and receives both calls.
 */
package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20967_TrackInfoFailureRunnable implements Runnable {
    final Audio20967 audio;

    Audio20967_TrackInfoFailureRunnable(Audio20967 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Closes dialog 3 and reports the failure in a long toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
