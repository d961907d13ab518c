package com.pelridex.tamilradioshub;

import android.widget.Toast;

final class Shoutcastradio_Player$18 implements
		Runnable {

	final Shoutcastradio_Player outer;

	Shoutcastradio_Player$18(
			Shoutcastradio_Player outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_Player.access$5200(outer);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText(
				outer,
				com.pelridex.tamilradioshub.R.string.unable_to_get_track_info, 1)
				.show();
	}

}
