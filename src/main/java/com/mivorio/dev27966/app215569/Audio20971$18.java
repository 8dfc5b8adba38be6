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
		Audio20971.access$5300(this$0);
		Audio20971.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio20971.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
