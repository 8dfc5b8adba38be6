/*
 * Passes a StreamInfoTask's outcome for one AudioItem to an Audio20971 screen. Metadata goes,
 * together with the item, to showTrackInfo. Error text is kept in lastBadHtml only for codes -3
 * and -1.
 */
package com.mivorio.dev27966.app215569;

final class Audio20971_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio20971 audio;
	final AudioItem item;
	
	Audio20971_TrackInfoResultListener(Audio20971 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		// The item travels with the metadata so the screen knows which track it belongs to.
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned text
		if (code == -3 || code == -1)
		audio.lastBadHtml = html;
	}

}
