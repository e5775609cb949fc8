package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Forwards download results for the captured item to the player.
 */
final class TrackDownloadListener implements TrackFetcher.ResultListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    TrackDownloadListener(AudioplayerActivity audioplayer_1579662253_3a52b0b502, AudioItem audioitem) {
        this$0 = audioplayer_1579662253_3a52b0b502;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        this$0.onTrackResult(val$item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept, as lastErrorMessage. All other codes are dropped.
        if (i == -3 || i == -1)
        {
            this$0.lastErrorMessage = s;
            return;
        } else
        {
            return;
        }
    }
}
