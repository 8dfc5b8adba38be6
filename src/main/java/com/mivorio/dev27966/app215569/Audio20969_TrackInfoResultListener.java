/*
 * Routes a stream-info task's outcome to one Audio20969 screen. Metadata is shown for the bound
 * item, and some errors keep their message in the screen's lastHtml.
 */
package com.mivorio.dev27966.app215569;

/**
 * Stream info callback bound to one item.
 */
final class Audio20969_TrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    final Audio20969 audio;
    final AudioItem item;

    Audio20969_TrackInfoResultListener(Audio20969 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // Uses the item bound at construction, not any later selection.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastHtml; other errors are dropped.
        if (i == -3 || i == -1)
        {
            audio.lastHtml = s;
        }
    }
}
