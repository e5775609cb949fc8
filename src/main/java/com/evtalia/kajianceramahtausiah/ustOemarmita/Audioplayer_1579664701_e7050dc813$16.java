/*
 * Passes a fetched track result for one audio item back to the activity that created it, and
 * records the error message for some codes.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579664701_e7050dc813$16 implements TrackFetcher.ResultListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1579664701_e7050dc813$16(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		this.outer.onTrackResult(this.item, result);

	}

	/**
	 * Any other code leaves the earlier lastErrorMessage in place.
	 */
	@Override
	public final void onError(String message, int code) {
		// keep the message only for error codes -3 and -1
		if(code == -3 || code == -1)
			this.outer.lastErrorMessage =  message;
	}
}
