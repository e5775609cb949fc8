/*
 * Passes a track fetch result for one item to the activity's onTrackResult. On error, it stores
 * the message in lastErrorMessage only for codes -3 and -1 and ignores every other code.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579662993_d6e9653057$16 implements TrackFetcher.ResultListener {
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1579662993_d6e9653057$16(AudioplayerActivity activity, AudioItem item) {
    this.outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    this.outer.onTrackResult(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    if ((code == -3) || (code == -1))
      this.outer.lastErrorMessage = message;
  }
}
