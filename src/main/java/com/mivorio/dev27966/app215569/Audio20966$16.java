package com.mivorio.dev27966.app215569;

/**
 * Reasons -3 and -1 keep the error text in lastHtml. Reason -2 and any other code are ignored, and
 * a result is passed on unchanged to access$3300.
 */
final class Audio20966$16 implements StreamInfoTask.ResultListener {
    final Audio20966 audio;
    final AudioItem val$item;

    Audio20966$16(Audio20966 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev27966.app215569.StreamInfoTask.ResultListener
    public final void onResult(TrackInfo info) {
        Audio20966.access$3300(this.audio, this.val$item, info);
    }

    @Override // com.mivorio.dev27966.app215569.StreamInfoTask.ResultListener
    public final void onError(String comment, int reason) {
        // Only -3 and -1 store the comment; lastHtml is left unchanged otherwise.
        switch (reason) {
            case -3:
            case -1:
                this.audio.lastHtml = comment;
                return;
            case -2:
            default:
                return;
        }
    }
}
