/*
 * Runnable that fills an Audio20967 screen's trackInfo fields from one item alone and then opens
 * dialog 2. It writes the screen's package-visible fields directly, so it has to run on the thread
 * that owns the screen's dialogs.
 */
package com.mivorio.dev27966.app215569;

final class Audio20967_TrackInfoReadyRunnable implements Runnable {
    final Audio20967 audio;
    final AudioItem item;

    Audio20967_TrackInfoReadyRunnable(Audio20967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // This is the same as the TrackInfoListener path, but with no details: artist, album, year
        // and shoutcast are always blank.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.resetTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        // The description comes from the item bound at construction, as the title does.
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDisplay();
        // The fields are filled before showingTrackInfo and showDialog(2).
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
