/*
 * Fills the activity's track-info fields from fetched details and the stored item, then shows the
 * info dialog. It first closes dialog 3 and stops the pending request, so the dialog and the
 * request no longer run once the answer has arrived.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class AudioplayerActivity$17 implements TrackInfoListener {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details) {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // With null details, the four metadata fields become empty strings, so values from an
        // earlier track are not shown.
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoYear = details.year;
            activity.infoGenre = details.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.infoDescription = item.description;
        // The fields are all set before updateTrackInfo and showDialog(2) run, so both see the new
        // values.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
