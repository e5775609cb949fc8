package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * What a track-info request gave: a failure, no data at all, or data with its tag (null details
 * when the data holds no tag).
 */
public class TrackResult {
    public final boolean failed;
    public final boolean hasData;
    public final TrackDetails details;

    public TrackResult(boolean failed, boolean hasData, TrackDetails details) {
        this.failed = failed;
        this.hasData = hasData;
        this.details = details;
    }
}
