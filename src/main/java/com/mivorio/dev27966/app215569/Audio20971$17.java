package com.mivorio.dev27966.app215569;

final class Audio20971$17 implements TrackInfoListener {

	final Audio20971 this$0;
	final AudioItem val$a;
	
	Audio20971$17(Audio20971 audio20971, AudioItem audioitem) {
		this$0 = audio20971;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed whether or not info arrived.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		this$0.trackInfoTitle = val$a.title;
		// A null info still opens dialog 2, with empty artist, album and year rather than null.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoDialog();
		this$0.showDialog(2);
	}
}
