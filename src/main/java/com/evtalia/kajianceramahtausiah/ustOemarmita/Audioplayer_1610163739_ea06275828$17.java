package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$17 implements TrackInfoListener {
   final AudioplayerActivity this$0;
   final AudioItem val$item;

   Audioplayer_1610163739_ea06275828$17(AudioplayerActivity activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.this$0.removeDialog(3);
      this.this$0.stopTrackInfoRequest();
      this.this$0.infoTitle = this.val$item.title;
      if(details != null) {
         this.this$0.infoArtist = details.artist;
         this.this$0.infoAlbum = details.album;
         this.this$0.infoGenre = details.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      this.this$0.updateTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshDisplay();
      this.this$0.showDialog(2);
   }
}
