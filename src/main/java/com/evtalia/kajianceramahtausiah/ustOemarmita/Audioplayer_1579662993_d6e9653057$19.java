/*
 * Runs when track info can't be fetched. It closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, without opening the info dialog.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

final class Audioplayer_1579662993_d6e9653057$19 implements Runnable {
  final AudioplayerActivity outer;
  
  Audioplayer_1579662993_d6e9653057$19(AudioplayerActivity activity) {
    this.outer = activity;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
