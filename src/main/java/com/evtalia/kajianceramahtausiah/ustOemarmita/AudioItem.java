package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * One lecture of a playlist. The location is the lecture's address, and the key of its cache item.
 */
public class AudioItem {
    public String title;
    public String description;
    public String location;
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
