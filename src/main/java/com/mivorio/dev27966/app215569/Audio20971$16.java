package com.mivorio.dev27966.app215569;

final class Audio20971$16 implements StreamInfoTask.ResultListener {

	final Audio20971 this$0;
	final AudioItem val$a;
	
	Audio20971$16(Audio20971 audio20971, AudioItem audioitem) {
		this$0 = audio20971;
		val$a = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		this$0.showTrackInfo(val$a, metadata);
	}

	/**
	 * Any other code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned text
		if (code == -3 || code == -1)
		this$0.lastBadHtml = html;
	}

}
