package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast. 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity this$0;

    TrackInfoErrorTask(AudioplayerActivity audioplayer_1579662253_3a52b0b502) {
        this$0 = audioplayer_1579662253_3a52b0b502;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
