package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class AudioplayerActivity$16 implements TrackFetcher.ResultListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        activity.onTrackResult(item, trackresult);
    }

    /**
     * Only codes -3 and -1 replace the message. Other codes leave the previous lastErrorMessage
     * untouched.
     */
    @Override
    public final void onError(String s, int i) {
        // Keep the message only for codes -3 and -1
        if (i == -3 || i == -1) {
            activity.lastErrorMessage = s;
        }
    }
}
