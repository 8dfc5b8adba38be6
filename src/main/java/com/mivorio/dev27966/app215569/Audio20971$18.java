package com.mivorio.dev27966.app215569;

final class Audio20971$18 implements Runnable {

	final Audio20971 this$0;
	final AudioItem val$a;
	
	Audio20971$18(Audio20971 audio20971, AudioItem audioitem) {
		this$0 = audio20971;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.resetTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
