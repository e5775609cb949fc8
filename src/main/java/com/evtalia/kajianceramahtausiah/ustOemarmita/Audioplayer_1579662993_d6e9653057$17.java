/*
 * Handles a track-info reply for one item: closes dialog 3, stops the request, then fills the
 * activity's info fields from the item and the details before refreshing the display and showing
 * dialog 2.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579662993_d6e9653057$17 implements TrackInfoListener {
  final AudioplayerActivity outer;
  
  final AudioItem item;
  
  Audioplayer_1579662993_d6e9653057$17(AudioplayerActivity activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails trackDetails) {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoRequest();
    this.outer.infoTitle = this.item.title;
    // When the details are null, the dialog still opens, with only the title and location filled
    // in and the other fields empty.
    if (trackDetails != null) {
      this.outer.infoArtist = trackDetails.artist;
      this.outer.infoAlbum = trackDetails.album;
      this.outer.infoGenre = trackDetails.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.refreshDisplay();
    this.outer.showDialog(2);
  }
}
