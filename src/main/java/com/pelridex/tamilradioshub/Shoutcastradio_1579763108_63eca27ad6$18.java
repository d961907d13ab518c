/*
 * Ends a failed track-info request: it removes dialog 3, clears the loading state, and shows a
 * long toast saying track info could not be fetched.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_1579763108_63eca27ad6$18 implements Runnable {

	final Shoutcastradio_1579763108_63eca27ad6 owner;

	Shoutcastradio_1579763108_63eca27ad6$18(Shoutcastradio_1579763108_63eca27ad6 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLoadingState();

		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
