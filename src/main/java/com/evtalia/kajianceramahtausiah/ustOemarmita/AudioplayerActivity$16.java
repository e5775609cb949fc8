/*
 * Relays a track-fetch outcome for one audio item to the activity: a result is handed over
 * together with that item, and an error only stores its message.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class AudioplayerActivity$16 implements TrackFetcher.ResultListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        // The item captured at construction tells the activity which track this result belongs to.
        activity.onTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message only for codes -3 and -1
        if (code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }
    }
}
