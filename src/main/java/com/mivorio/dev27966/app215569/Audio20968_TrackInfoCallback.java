/*
 * Listener for one item's track info on an Audio20968 screen. It turns a TrackInfo result, or
 * null, into the screen's trackInfo fields and dialog 2. It holds no state beyond the screen and
 * the item given at construction.
 */
package com.mivorio.dev27966.app215569;

final class Audio20968_TrackInfoCallback implements TrackInfoListener {

	final Audio20968 audio;
	final AudioItem item;

	Audio20968_TrackInfoCallback(Audio20968 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
			{
				// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
				audio.removeDialog(3);
				audio.clearTrackInfoState();
				audio.trackInfoTitle = item.title;
				// A null result clears the fields so details from an earlier track are not shown.
				if ( trackinfo != null )
				{
					audio.trackInfoArtist = trackinfo.artist;
					audio.trackInfoAlbum = trackinfo.album;
					audio.trackInfoYear = trackinfo.year;
				} else
				{
					audio.trackInfoArtist = "";
					audio.trackInfoAlbum = "";
					audio.trackInfoYear = "";
				}
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.updateTrackInfoDisplay();
				audio.showingTrackInfo = true;
				// The previous dialog 2 is discarded just before the show call, so the next
				// showDialog(2) builds the dialog again instead of reusing the old one.
				audio.resetTrackInfoDialog();
				// Shown last, after every trackInfo field has been set.
				audio.showDialog(2);
	}
}
