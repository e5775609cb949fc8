package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows the info dialog for one item without looked-up details. Only the title and location are
 * filled in, and the other fields are cleared.
 */
final class Audioplayer_1579664701_e7050dc813$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1579664701_e7050dc813$18(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoRequest();
		this.outer.refreshDisplay();
		// show the track without looked-up details
		this.outer.infoTitle = this.item.title;
		this.outer.infoAlbum = "";
		this.outer.infoArtist = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
