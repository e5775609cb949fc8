/*
 * Shows track info built only from the item's title and location, after closing dialog 3 and
 * stopping the info request, then opens dialog 2.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1610163739_ea06275828$18 implements Runnable {
   final AudioplayerActivity activity;
   final AudioItem item;

   Audioplayer_1610163739_ea06275828$18(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.stopTrackInfoRequest();
      // Unlike the details listener, this refresh runs before showingTrackInfo is set, so it sees
      // the earlier flag value.
      this.activity.refreshDisplay();
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      this.activity.updateTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
