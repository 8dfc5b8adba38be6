package com.mivorio.dev27966.app215569;

final class Audio20968$16 implements StreamInfoTask.ResultListener {

	final Audio20968 this$0;
	final AudioItem val$item;
	
	Audio20968$16(Audio20968 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streamMetadata)
	{
			// Passes the fetched metadata on together with the item this request was made for.
			this$0.showTrackInfo(val$item, streamMetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
			// Only codes -3 and -1 keep the HTML. Every other error code is ignored.
			if ( code == -3 || code == -1 ) 
				this$0.lastBadHtml = html;
	}
}
