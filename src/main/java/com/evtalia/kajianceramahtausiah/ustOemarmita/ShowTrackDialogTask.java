/*
 * Runnable that shows dialog 2 with track info taken from the item alone. It first closes dialog 3
 * and stops any pending info request. It then sets title and description from the item, blanks
 * artist, album, genre and comment, and marks the info as shown.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackDialogTask(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoRequest();
        activity.refreshDisplay();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
