/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

final class Audioplayer_1579663888_2aac0492ce$19
		implements Runnable
{
	final AudioplayerActivity owner;

	Audioplayer_1579663888_2aac0492ce$19(AudioplayerActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
