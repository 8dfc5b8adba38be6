/*
 * Forwards a StreamInfoTask outcome for one AudioItem to Audio20965. Metadata goes to
 * showTrackInfo, while an error only records html in lastBadHtml and shows nothing.
 */
package com.mivorio.dev27966.app215569;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio20965 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio20965 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata result) {
        audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // only these error codes keep the returned html
        if (errorCode != -3 && errorCode != -1) {
            return;
        }

        audio.lastBadHtml = html;
    }
}
