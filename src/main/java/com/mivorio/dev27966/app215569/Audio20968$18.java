package com.mivorio.dev27966.app215569;

final class Audio20968$18 implements Runnable {

	final Audio20968 this$0;
	final AudioItem val$item;

	Audio20968$18(Audio20968 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
				// Fills the same fields as the track-info listener, but without any artist, album
				// or year details.
				this$0.removeDialog(3);
				this$0.clearTrackInfoState();
				this$0.resetTrackInfoDialog();
				this$0.trackInfoTitle = val$item.title;
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = val$item.description;
				this$0.updateTrackInfoDisplay();
				this$0.showingTrackInfo = true;
				// The fields are set before this call so the dialog reads the new values.
				this$0.showDialog(2);
	}
}
