package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20970_TrackInfoFailureRunnable implements Runnable {
    final Audio20970 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is
        // shown.
        Toast.makeText(outer, com.mivorio.dev27966.app215569.R.string.unable_to_get_track_info, 1).show();
    }

    Audio20970_TrackInfoFailureRunnable(Audio20970 audio20970) {
        outer = audio20970;
    }
}
