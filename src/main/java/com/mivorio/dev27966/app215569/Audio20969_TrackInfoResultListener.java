package com.mivorio.dev27966.app215569;

/**
 * Stream info callback bound to one item.
 */
final class Audio20969_TrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    final Audio20969 this$0;
    final AudioItem val$item;

    Audio20969_TrackInfoResultListener(Audio20969 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastHtml; other errors are dropped.
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }
}
