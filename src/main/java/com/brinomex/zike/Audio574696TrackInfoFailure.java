package com.brinomex.zike;

import android.widget.Toast;

/**
 * Shows something to the user when we can't get any track info.
 *
 */
final class Audio574696TrackInfoFailure implements Runnable {

	final Audio574696 owner;
	
	Audio574696TrackInfoFailure(Audio574696 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		
		// Removes dialog 3 first, so the toast does not appear under it.
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
