/*
 * Runnable that fills an Audio20969 screen's trackInfo fields from one item and then opens dialog
 * 2, writing the screen's package-visible fields directly.
 */
package com.mivorio.dev27966.app215569;

final class Audio20969_TrackInfoReadyRunnable
    implements Runnable
{

    final Audio20969 audio;
    final AudioItem item;

    Audio20969_TrackInfoReadyRunnable(Audio20969 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description; the other fields are
     * cleared so no earlier track's values remain.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Dialog 2 is removed before the fields are written, so the next showDialog(2) creates it
        // from scratch.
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
