package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$16 implements TrackFetcher.ResultListener {
   final AudioplayerActivity this$0;
   final AudioItem val$item;

   Audioplayer_1610163739_ea06275828$16(AudioplayerActivity activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackResult result) {
      this.this$0.onTrackResult(this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message on the activity. Any other error code is ignored
      // here.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorMessage = message;
      }

   }
}
