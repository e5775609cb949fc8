package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * The fields of a lecture's ID3v1 tag that the track info shows.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
