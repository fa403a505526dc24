/*
 * A Runnable that removes the owner's dialog 3 and shows a long unable_to_get_track_info toast.
 */
package com.brinomex.zike;

import android.widget.Toast;

final class Audio574677TrackInfoFailure implements Runnable {

	final Audio574677 owner;

	Audio574677TrackInfoFailure(Audio574677 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
