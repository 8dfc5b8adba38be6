/*
 * Removes dialog 3 on the given Audio20965 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio20965 audio;

    TrackInfoFailureRunnable(Audio20965 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
