/*
 * Adapter from a stream-info task's callbacks to one Audio20967 screen and one item. Results are
 * handed to the screen for display, and some errors leave their text on it. The item is fixed at
 * construction, so each request gets its own listener.
 */
package com.mivorio.dev27966.app215569;

/**
 * Reasons -3 and -1 keep the error text in lastBadHtml. Reason -2 and any other code are ignored,
 * and a result is passed on unchanged to showTrackInfo.
 */
final class Audio20967_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio20967 audio;
    final AudioItem item;

    Audio20967_TrackInfoResultListener(Audio20967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.mivorio.dev27966.app215569.StreamInfoTask.ResultListener
    public final void onResult(StreamMetadata info) {
        // The item bound at construction is passed along, so the result is shown for the item it
        // was requested for.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override // com.mivorio.dev27966.app215569.StreamInfoTask.ResultListener
    public final void onError(String comment, int reason) {
        // Only -3 and -1 store the comment; lastBadHtml is left unchanged otherwise.
        switch (reason) {
            case -3:
            case -1:
                this.audio.lastBadHtml = comment;
                return;
            case -2:
            default:
                return;
        }
    }
}
