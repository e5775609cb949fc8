package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Fills the info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    TrackInfoCallback(AudioplayerActivity audioplayer_1579662253_3a52b0b502, AudioItem audioitem) {
        this$0 = audioplayer_1579662253_3a52b0b502;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoRequest();
        this$0.infoTitle = val$item.title;
        // Null details become empty strings, so the dialog never shows a previous track's values.
        if (trackdetails != null)
        {
            this$0.infoArtist = trackdetails.artist;
            this$0.infoAlbum = trackdetails.album;
            this$0.infoGenre = trackdetails.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        this$0.updateTrackInfo();
        // Set before showDialog so the flag is already true when dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.refreshDisplay();
        this$0.showDialog(2);
    }
}
