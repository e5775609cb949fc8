package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579663888_2aac0492ce$18
		implements Runnable
{
	final Audioplayer_1579663888_2aac0492ce owner;
	final AudioItem item;

	Audioplayer_1579663888_2aac0492ce$18(Audioplayer_1579663888_2aac0492ce owner,
														 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audioplayer_1579663888_2aac0492ce.access$5300(this.owner);
		Audioplayer_1579663888_2aac0492ce.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1579663888_2aac0492ce.access$5100(this.owner);
		this.owner.infoReady = true;
		this.owner.showDialog(2);
	}
}
