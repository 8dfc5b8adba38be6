/*
 * Closes dialog 3 on the outer Audio20970 screen and shows the unable_to_get_track_info string as
 * a long toast; it keeps no state beyond the screen reference.
 */
package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20970_TrackInfoFailureRunnable implements Runnable {
    final Audio20970 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(outer, com.mivorio.dev27966.app215569.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio20970_TrackInfoFailureRunnable(Audio20970 audio20970) {
        outer = audio20970;
    }
}
