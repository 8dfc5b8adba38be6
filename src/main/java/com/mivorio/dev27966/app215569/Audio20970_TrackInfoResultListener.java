/*
 * Connects a StreamInfoTask for one AudioItem to the outer Audio20970 screen. A successful result
 * is handed, together with the item, to showTrackInfo. An error only stores the uri in
 * lastBadHtml, and only for some codes.
 */
package com.mivorio.dev27966.app215569;

final class Audio20970_TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Audio20970 outer;
    final AudioItem item;

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        // The item is passed along so showTrackInfo can pair the metadata with the track it was
        // asked for.
        outer.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only codes -3 and -1 keep the uri for the outer screen. Other error codes are
        // ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = uri;
        }
    }

    Audio20970_TrackInfoResultListener(Audio20970 audio20970, AudioItem audioItem) {
        outer = audio20970;
        item = audioItem;
    }
}
