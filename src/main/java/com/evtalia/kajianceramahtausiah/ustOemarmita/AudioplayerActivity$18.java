package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback, but access$5500 runs before the fields are set.
        activity.removeDialog(3);
        AudioplayerActivity.access$5300(activity);
        AudioplayerActivity.access$5500(activity);
        activity.infoTitle = item.title;
        // Only the title and location are known here. The other fields are blanked.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.infoDescription = item.description;
        AudioplayerActivity.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
