package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows the info dialog with only the item's title and URL, blanking the other fields. Unlike the
 * TrackInfoCallback path, it calls access$5500 before filling the fields.
 */
final class Audioplayer_1579662993_d6e9653057$18 implements Runnable {
  final Audioplayer_1579662993_d6e9653057 outer;
  
  final AudioItem val$trackDatum;
  
  Audioplayer_1579662993_d6e9653057$18(Audioplayer_1579662993_d6e9653057 activity, AudioItem item) {
    this.outer = activity;
    this.val$trackDatum = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1579662993_d6e9653057.access$5300(this.outer);
    Audioplayer_1579662993_d6e9653057.access$5500(this.outer);
    this.outer.infoTitle = this.val$trackDatum.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.val$trackDatum.url;
    Audioplayer_1579662993_d6e9653057.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
