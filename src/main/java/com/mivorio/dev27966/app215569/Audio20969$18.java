package com.mivorio.dev27966.app215569;

final class Audio20969$18
    implements Runnable
{

    final Audio20969 this$0;
    final AudioItem val$item;

    Audio20969$18(Audio20969 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and url; the other fields are
     * cleared so no earlier track's values remain.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio20969.access$5300(this$0);
        Audio20969.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackLink = val$item.url;
        Audio20969.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
