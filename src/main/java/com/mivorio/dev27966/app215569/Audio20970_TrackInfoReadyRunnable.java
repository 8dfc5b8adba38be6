/*
 * Opens dialog 2 on the outer Audio20970 screen for one AudioItem without any looked-up data. Only
 * the item's title and description are filled in. Artist, album, year and shoutcast are set to
 * empty strings.
 */
package com.mivorio.dev27966.app215569;

final class Audio20970_TrackInfoReadyRunnable implements Runnable {
    final Audio20970 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        // Here the dialog is reset before the fields are written, not after; either way it happens
        // before showDialog(2).
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        // Set before showDialog(2), so the dialog is built with the fields above.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio20970_TrackInfoReadyRunnable(Audio20970 audio20970, AudioItem audioItem) {
        outer = audio20970;
        item = audioItem;
    }
}
