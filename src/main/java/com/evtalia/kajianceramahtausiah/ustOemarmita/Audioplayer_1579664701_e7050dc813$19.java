/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast on the given
 * activity.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

final class Audioplayer_1579664701_e7050dc813$19 implements Runnable {
	final AudioplayerActivity outer;

	Audioplayer_1579664701_e7050dc813$19(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
