/*
 * Opens dialog 2 for an item using only its title and description, with artist, album, year and
 * Shoutcast text left empty.
 */
package com.mivorio.dev27966.app215569;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio20965 audio;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio20965 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Unlike TrackInfoCallback, the dialog is reset before the fields are set and the display
        // is updated.
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
