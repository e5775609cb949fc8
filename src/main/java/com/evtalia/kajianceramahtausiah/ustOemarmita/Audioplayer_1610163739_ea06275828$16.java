/*
 * Hands a track fetch result and the bound item to the activity's onTrackResult. On error it keeps
 * the message in lastErrorMessage only for codes -3 and -1 and drops any other code.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$16 implements TrackFetcher.ResultListener {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1610163739_ea06275828$16(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      this.activity.onTrackResult(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.activity.lastErrorMessage = message;
      }

   }
}
