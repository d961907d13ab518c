/*
 * Reports that track info could not be fetched. It removes dialog 3, clears the activity's loading
 * state and shows a long toast with the unable_to_get_track_info text, leaving the tag fields
 * untouched.
 */
package com.pelridex.tamilradioshub;

import android.widget.Toast;

/**
 * An inner callback implementation class of Shoutcastradio_1579763213_b53a9cfedc
 */
final class Shoutcastradio_1579763213_b53a9cfedc$18 implements Runnable {
	final Shoutcastradio_1579763213_b53a9cfedc outer;
	
	Shoutcastradio_1579763213_b53a9cfedc$18(Shoutcastradio_1579763213_b53a9cfedc activity) {
		outer = activity;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		outer.removeDialog(3);
		outer.clearLoadingState();
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
