/*
 * Opens dialog 2 on an Audio20971 screen for one AudioItem with no looked-up data. The title and
 * description come from the item. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev27966.app215569;

final class Audio20971_TrackInfoReadyRunnable implements Runnable {

	final Audio20971 audio;
	final AudioItem item;
	
	Audio20971_TrackInfoReadyRunnable(Audio20971 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		// The reset comes before the fields are written; all of it happens before showDialog(2).
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
