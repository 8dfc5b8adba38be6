/*
 * Runnable that fills an Audio20968 screen's trackInfo fields from one item and then opens dialog
 * 2. Only the item's title and description carry values. Every other field is set to empty.
 */
package com.mivorio.dev27966.app215569;

final class Audio20968_TrackInfoReadyRunnable implements Runnable {

	final Audio20968 audio;
	final AudioItem item;

	Audio20968_TrackInfoReadyRunnable(Audio20968 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
				// Fills the same fields as the track-info listener, but without any artist, album
				// or year details.
				audio.removeDialog(3);
				audio.clearTrackInfoState();
				// Dialog 2 is reset before any field is written, so its next show starts from a
				// new dialog.
				audio.resetTrackInfoDialog();
				audio.trackInfoTitle = item.title;
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.updateTrackInfoDisplay();
				audio.showingTrackInfo = true;
				// The fields are set before this call so the dialog reads the new values.
				audio.showDialog(2);
	}
}
