package com.mivorio.dev27966.app215569;

final class Audio20969_TrackInfoCallback
    implements TrackInfoListener
{

    final Audio20969 this$0;
    final AudioItem val$item;

    Audio20969_TrackInfoCallback(Audio20969 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fills the track fields for the item and shows dialog 2 after dropping dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with empty artist, album and year instead of
            // values left from an earlier track.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoDialog();
        this$0.showDialog(2);
    }
}
