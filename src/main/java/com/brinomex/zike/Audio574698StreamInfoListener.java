/*
 * Fetcher callback tied to one Audio574698 and one AudioItem. A fetched ShoutcastInfo is passed to
 * Audio574698.showStreamTrackInfo. Error codes -3 and -1 store the reported string in failedPath,
 * and any other code is ignored.
 */
package com.brinomex.zike;

final class Audio574698StreamInfoListener implements Fetcher.FetchListener {

	Audio574698StreamInfoListener(Audio574698 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(ShoutcastInfo info)
	{
		Audio574698.showStreamTrackInfo(audio, item, info);
		
	}
	
	@Override
	public final void onError(String track, int result) {
	
		if(result == -3 || result == -1) {
		
			audio.failedPath = track;
		}
	
	}
	
	final Audio574698 audio;

	final AudioItem item;
}
