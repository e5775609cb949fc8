/*
 * Shows the info dialog for one item using only its title and description, with artist, album,
 * genre and comment set empty.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579663888_2aac0492ce$18
		implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1579663888_2aac0492ce$18(AudioplayerActivity owner,
														 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.stopTrackInfoRequest();
		// The display is refreshed here before the info fields are filled and before
		// showingTrackInfo becomes true, unlike the details listener.
		this.owner.refreshDisplay();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
