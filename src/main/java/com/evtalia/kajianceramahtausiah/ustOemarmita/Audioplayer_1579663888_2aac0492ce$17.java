/*
 * Fills the owner's track info fields from a details callback, after closing dialog 3 and stopping
 * the pending request, then marks the info as showing and opens dialog 2.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579663888_2aac0492ce$17
		implements TrackInfoListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1579663888_2aac0492ce$17(AudioplayerActivity owner,
														 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails info)
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		this.owner.infoTitle = this.item.title;
		if (info != null)
		{
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoGenre = info.genre;
		}
		else
		{
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.refreshDisplay();
		this.owner.showDialog(2);
	}
}
