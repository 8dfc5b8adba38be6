/*
 * Track-info listener for one item on an Audio20969 screen. It copies the item's title and
 * description, and any artist, album and year from the result, into the screen's fields. It then
 * replaces dialog 3 with dialog 2. Each instance serves one request, since the item is set at
 * construction.
 */
package com.mivorio.dev27966.app215569;

final class Audio20969_TrackInfoCallback
    implements TrackInfoListener
{

    final Audio20969 audio;
    final AudioItem item;

    Audio20969_TrackInfoCallback(Audio20969 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the track fields for the item and shows dialog 2 after dropping dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            // Values from the TrackInfo are copied as they are, so a null artist, album or year
            // inside a non-null result is passed through unchanged.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with empty artist, album and year instead of
            // values left from an earlier track.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
