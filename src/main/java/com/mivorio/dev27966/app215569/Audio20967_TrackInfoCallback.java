/*
 * Track-info listener bound to one Audio20967 screen and one item. When a TrackInfo result or null
 * arrives, it copies the item's title and description, plus any artist, album and year, into the
 * screen's fields, then swaps dialog 3 for dialog 2. The item is fixed at construction, so each
 * request gets its own instance.
 */
package com.mivorio.dev27966.app215569;

final class Audio20967_TrackInfoCallback implements TrackInfoListener {
    final Audio20967 audio;
    final AudioItem item;

    Audio20967_TrackInfoCallback(Audio20967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.mivorio.dev27966.app215569.TrackInfoListener
    public final void onTrackInfo(TrackInfo details) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // With no details, artist, album and year are blanked rather than left over from an
        // earlier track.
        if (details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoDisplay();
        // All trackInfo fields are assigned before showingTrackInfo is set and dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        // The old dialog 2 is dropped only after the fields are set here, while the ready runnable
        // drops it before filling them. In both paths it comes before showDialog(2).
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
