/*
 * Failure path of the track-info request: it closes dialog 3, clears the player's loading state
 * and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_Player$18 implements
		Runnable {

	final Shoutcastradio_Player outer;

	Shoutcastradio_Player$18(
			Shoutcastradio_Player outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearLoadingState();
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
