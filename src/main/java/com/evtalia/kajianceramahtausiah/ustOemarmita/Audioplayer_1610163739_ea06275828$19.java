package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

final class Audioplayer_1610163739_ea06275828$19 implements Runnable {
   final AudioplayerActivity this$0;

   Audioplayer_1610163739_ea06275828$19(AudioplayerActivity activity) {
      super();
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
