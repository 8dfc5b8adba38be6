package com.mivorio.dev27966.app215569;

final class Audio20970$17 implements TrackInfoListener {
    final Audio20970 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio20970.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and genre, so the dialog never shows values left
        // from a previous track.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio20970.access$5100(outer);
        // Set before showDialog(2) so the dialog is built with the fields filled in above.
        outer.trackInfoReady = true;
        Audio20970.access$5500(outer);
        outer.showDialog(2);
    }

    Audio20970$17(Audio20970 audio20970, AudioItem audioItem) {
        outer = audio20970;
        item = audioItem;
    }
}
