/*
 * Runnable for the given activity that removes its dialog 3 and then shows a long toast saying
 * track information could not be obtained.
 */
package com.ixlerel.dev6308.app609973;

import android.widget.Toast;

final class Audioplayer_1582461159_bb323215d1_InfoUnavailable implements Runnable {
	
	final Audioplayer_1582461159_bb323215d1 audioplayer;
	
Audioplayer_1582461159_bb323215d1_InfoUnavailable(final Audioplayer_1582461159_bb323215d1 activity) {
		  audioplayer = activity;
	   }
	
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
