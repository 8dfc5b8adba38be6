package com.mivorio.dev27966.app215569;

import android.widget.Toast;

final class Audio20968$19 implements Runnable {

	final Audio20968 this$0;

	Audio20968$19(Audio20968 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
				this$0.removeDialog(3);
				// Removes dialog 3 and reports the failure with a toast instead.
				Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
