/*
 * Stream-info listener for one item on an Audio20968 screen. Results go to showTrackInfo with that
 * item, and errors coded -3 or -1 leave their HTML in the screen's lastBadHtml.
 */
package com.mivorio.dev27966.app215569;

final class Audio20968_TrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Audio20968 audio;
	final AudioItem item;
	
	Audio20968_TrackInfoResultListener(Audio20968 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata streamMetadata)
	{
			// Passes the fetched metadata on together with the item this request was made for.
			audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
			// Only codes -3 and -1 keep the HTML. Every other error code is ignored.
			if ( code == -3 || code == -1 ) 
				audio.lastBadHtml = html;
	}
}
