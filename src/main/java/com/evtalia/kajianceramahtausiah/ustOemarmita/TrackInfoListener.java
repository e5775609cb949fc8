package com.evtalia.kajianceramahtausiah.ustOemarmita;

/** Receives a lecture's tag; null when the lecture has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackDetails details);
}
