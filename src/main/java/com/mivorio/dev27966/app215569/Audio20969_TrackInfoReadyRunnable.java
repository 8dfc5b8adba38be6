package com.mivorio.dev27966.app215569;

final class Audio20969_TrackInfoReadyRunnable
    implements Runnable
{

    final Audio20969 this$0;
    final AudioItem val$item;

    Audio20969_TrackInfoReadyRunnable(Audio20969 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description; the other fields are
     * cleared so no earlier track's values remain.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.resetTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
