package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Shows dialog 2 with the looked-up details after closing dialog 3 and stopping the request. Null
 * details leave album, artist and genre empty.
 */
final class Audioplayer_1579664701_e7050dc813$17 implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1579664701_e7050dc813$17(AudioplayerActivity outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails info) {
		this.outer.removeDialog(3);
		this.outer.stopTrackInfoRequest();
		this.outer.infoTitle = this.item.title;
		if (info != null) {
			this.outer.infoAlbum = info.album;
			this.outer.infoArtist = info.artist;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoAlbum = "";
			this.outer.infoArtist = "";
			this.outer.infoGenre = "";
		}
		// The comment is always cleared, even when details were found.
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.refreshDisplay();
		this.outer.showDialog(2);
	}
}
