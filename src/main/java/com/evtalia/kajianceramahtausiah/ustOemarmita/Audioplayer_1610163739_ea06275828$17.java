package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$17 implements TrackInfoCallback {
   final Audioplayer_1610163739_ea06275828 this$0;
   final AudioItem val$item;

   Audioplayer_1610163739_ea06275828$17(Audioplayer_1610163739_ea06275828 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.this$0.removeDialog(3);
      Audioplayer_1610163739_ea06275828.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      if(details != null) {
         this.this$0.trackArtist = details.artist;
         this.this$0.trackAlbum = details.album;
         this.this$0.trackGenre = details.genre;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }

      this.this$0.trackComment = "";
      this.this$0.trackUrl = this.val$item.url;
      Audioplayer_1610163739_ea06275828.access$5100(this.this$0);
      this.this$0.trackInfoUpdated = true;
      Audioplayer_1610163739_ea06275828.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
