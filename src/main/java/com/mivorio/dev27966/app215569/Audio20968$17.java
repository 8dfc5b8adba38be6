package com.mivorio.dev27966.app215569;

final class Audio20968$17 implements TrackInfoListener {

	final Audio20968 this$0;
	final AudioItem val$item;

	Audio20968$17(Audio20968 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
			{
				// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
				this$0.removeDialog(3);
				this$0.clearTrackInfoState();
				this$0.trackInfoTitle = val$item.title;
				// A null result clears the fields so details from an earlier track are not shown.
				if ( trackinfo != null )
				{
					this$0.trackInfoArtist = trackinfo.artist;
					this$0.trackInfoAlbum = trackinfo.album;
					this$0.trackInfoYear = trackinfo.year;
				} else
				{
					this$0.trackInfoArtist = "";
					this$0.trackInfoAlbum = "";
					this$0.trackInfoYear = "";
				}
				this$0.trackInfoShoutcast = "";
				this$0.trackInfoDescription = val$item.description;
				this$0.updateTrackInfoDisplay();
				this$0.showingTrackInfo = true;
				this$0.resetTrackInfoDialog();
				// Shown last, after every trackInfo field has been set.
				this$0.showDialog(2);
	}
}
