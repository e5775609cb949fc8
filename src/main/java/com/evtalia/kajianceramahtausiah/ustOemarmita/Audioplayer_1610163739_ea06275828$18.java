package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$18 implements Runnable {
   final Audioplayer_1610163739_ea06275828 this$0;
   final AudioItem val$item;

   Audioplayer_1610163739_ea06275828$18(Audioplayer_1610163739_ea06275828 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1610163739_ea06275828.access$5300(this.this$0);
      Audioplayer_1610163739_ea06275828.access$5500(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.val$item.url;
      Audioplayer_1610163739_ea06275828.access$5100(this.this$0);
      this.this$0.trackInfoUpdated = true;
      this.this$0.showDialog(2);
   }
}
