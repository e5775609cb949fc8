/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

final class Audioplayer_1610163739_ea06275828$19 implements Runnable {
   final AudioplayerActivity activity;

   Audioplayer_1610163739_ea06275828$19(AudioplayerActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
