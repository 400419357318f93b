package com.ixlerel.dev6308.app609973;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1582461170_7b7a5b76e5$19 implements Runnable {

	final Audioplayer_1582461170_7b7a5b76e5 outer;

	Audioplayer_1582461170_7b7a5b76e5$19(
			final Audioplayer_1582461170_7b7a5b76e5 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
