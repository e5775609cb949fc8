/*
 * Listener that fills the activity's track-info fields from fetched details, then shows dialog 2.
 * Title and description always come from the item, and comment is always cleared.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.infoTitle = item.title;
        // Null details blank artist, album and genre instead of keeping the previous track's
        // values.
        if (details != null)
        {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoGenre = details.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshDisplay();
        activity.showDialog(2);
    }
}
