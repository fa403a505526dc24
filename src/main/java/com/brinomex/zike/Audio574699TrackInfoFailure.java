/*
 * Runnable that closes dialog 3 on the given Audio574699 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574699TrackInfoFailure
	implements Runnable
{
	final Audio574699 audio;
	
	Audio574699TrackInfoFailure(Audio574699 audio574699)
	{
		audio = audio574699;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
