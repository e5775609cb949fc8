package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Same dialog as TrackInfoCallback, but with no track details. Artist, album, genre and comment
 * are always empty.
 */
final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    ShowTrackDialogTask(AudioplayerActivity audioplayer_1579662253_3a52b0b502, AudioItem audioitem) {
        this$0 = audioplayer_1579662253_3a52b0b502;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.refreshDisplay();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
