/*
 * Turns a TrackInfo result for one AudioItem into dialog 2 on an Audio20971 screen. It clears
 * prior state and fills title and description from the item, and artist, album and year from the
 * result. It blanks shoutcast, refreshes the display, resets the dialog and then opens it.
 */
package com.mivorio.dev27966.app215569;

final class Audio20971_TrackInfoCallback implements TrackInfoListener {

	final Audio20971 audio;
	final AudioItem item;
	
	Audio20971_TrackInfoCallback(Audio20971 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed whether or not info arrived.
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with empty artist, album and year rather than null.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		// Set before showDialog(2), so the dialog is created with these values.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
