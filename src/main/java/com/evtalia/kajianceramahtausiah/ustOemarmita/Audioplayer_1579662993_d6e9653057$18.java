package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows the info dialog with only the item's title and URL, blanking the other fields. Unlike the
 * TrackInfoCallback path, it calls refreshDisplay() before filling the fields.
 */
final class Audioplayer_1579662993_d6e9653057$18 implements Runnable {
  final AudioplayerActivity outer;
  
  final AudioItem item;
  
  Audioplayer_1579662993_d6e9653057$18(AudioplayerActivity activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.stopTrackInfoRequest();
    this.outer.refreshDisplay();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
