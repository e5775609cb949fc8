package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows dialog 2 with the looked-up details after closing dialog 3 and stopping the request. Null
 * details leave collection, artist and genre empty.
 */
final class Audioplayer_1579664701_e7050dc813$17 implements TrackDetailsListener {
	final Audioplayer_1579664701_e7050dc813 outer;
	final AudioItem item;

	Audioplayer_1579664701_e7050dc813$17(Audioplayer_1579664701_e7050dc813 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails info) {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoRequest();
		this.outer.infoTrackName = this.item.title;
		if (info != null) {
			this.outer.infoCollectionName = info.collectionName;
			this.outer.infoArtistName = info.artistName;
			this.outer.infoGenreName = info.genreName;
		} else {
			this.outer.infoCollectionName = "";
			this.outer.infoArtistName = "";
			this.outer.infoGenreName = "";
		}
		// The artwork URL is always cleared, even when details were found.
		this.outer.infoArtworkUrl = "";
		this.outer.infoPreviewUrl = this.item.previewUrl;
		this.outer.updateTrackInfo();
		this.outer.trackInfoReady = true;
		this.outer.refreshDisplay();
		this.outer.showDialog(2);
	}
}
