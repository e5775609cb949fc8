/*
 * Shows track info for one item using only what the item holds, leaving artist, album, year, genre
 * and comment empty, after closing dialog 3 and stopping the pending request.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback, but refreshDisplay() runs before the fields are set.
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.refreshDisplay();
        activity.infoTitle = item.title;
        // Empty strings replace any metadata from an earlier track, because no fetched details
        // exist on this path.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
