/*
 * Receives a TrackInfo result for one AudioItem and copies it into the track info fields of
 * Audio20965. It then refreshes the display and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev27966.app215569;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio20965 audio;
    final AudioItem item;

    TrackInfoCallback(Audio20965 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year; the title and
        // description come from the item in both cases.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
