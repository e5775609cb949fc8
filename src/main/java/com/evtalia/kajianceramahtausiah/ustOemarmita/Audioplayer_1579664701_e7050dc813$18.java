package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows the info dialog for one item without looked-up details. Only the title and preview URL are
 * filled in, and the other fields are cleared.
 */
final class Audioplayer_1579664701_e7050dc813$18 implements Runnable {
	final Audioplayer_1579664701_e7050dc813 outer;
	final AudioItem item;

	Audioplayer_1579664701_e7050dc813$18(Audioplayer_1579664701_e7050dc813 outer,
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
		this.outer.infoTrackName = this.item.title;
		this.outer.infoCollectionName = "";
		this.outer.infoArtistName = "";
		this.outer.infoGenreName = "";
		this.outer.infoArtworkUrl = "";
		this.outer.infoPreviewUrl = this.item.previewUrl;
		this.outer.updateTrackInfo();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
