/*
 * Handles a track-info reply: it closes dialog 3, stops the info request, fills the activity's
 * info fields from the item and the returned details, then refreshes the display and opens dialog
 * 2.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$17 implements TrackInfoListener {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1610163739_ea06275828$17(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.activity.removeDialog(3);
      this.activity.stopTrackInfoRequest();
      this.activity.infoTitle = this.item.title;
      // A null reply still opens the dialog, with artist, album and genre blank rather than left
      // over from an earlier track.
      if(details != null) {
         this.activity.infoArtist = details.artist;
         this.activity.infoAlbum = details.album;
         this.activity.infoGenre = details.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      this.activity.updateTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.refreshDisplay();
      this.activity.showDialog(2);
   }
}
