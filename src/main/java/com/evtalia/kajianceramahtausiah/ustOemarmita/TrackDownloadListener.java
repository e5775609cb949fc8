/*
 * Result listener bound to one AudioItem; each fetched result is handed to the activity together
 * with that item. On error it only updates lastErrorMessage and sends nothing to onTrackResult.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class TrackDownloadListener implements TrackFetcher.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackDownloadListener(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        activity.onTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 are kept, as lastErrorMessage. All other codes are dropped.
        if (code == -3 || code == -1)
        {
            activity.lastErrorMessage = message;
        }
    }
}
