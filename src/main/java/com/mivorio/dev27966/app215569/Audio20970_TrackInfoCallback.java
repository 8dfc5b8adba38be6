/*
 * Turns a track-info result for one AudioItem into the track-info dialog on the outer Audio20970
 * screen. It closes dialog 3 and clears earlier state. It then fills the outer fields: title and
 * description from the item, and artist, album and year from the result. Last it refreshes the
 * display, resets the dialog and opens dialog 2.
 */
package com.mivorio.dev27966.app215569;

final class Audio20970_TrackInfoCallback implements TrackInfoListener {
    final Audio20970 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so the dialog never shows values left
        // from a previous track.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        // Set before showDialog(2) so the dialog is built with the fields filled in above.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio20970_TrackInfoCallback(Audio20970 audio20970, AudioItem audioItem) {
        outer = audio20970;
        item = audioItem;
    }
}
