/*
 * Runnable that needs only the activity. Unlike the info tasks, it leaves the info fields and
 * showingTrackInfo untouched.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast.
 */
final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity activity;

    TrackInfoErrorTask(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
