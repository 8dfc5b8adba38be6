package com.mivorio.dev27966.app215569;

final class Audio20969$17
    implements TrackInfoListener
{

    final Audio20969 this$0;
    final AudioItem val$item;

    Audio20969$17(Audio20969 audio, AudioItem item)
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
        Audio20969.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with empty artist, album and year instead of
            // values left from an earlier track.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackLink = val$item.url;
        Audio20969.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio20969.access$5500(this$0);
        this$0.showDialog(2);
    }
}
