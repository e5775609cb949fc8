package com.evtalia.kajianceramahtausiah.ustOemarmita;

/**
 * Receives the track info lookup result for one item and passes the result, with that item, to the
 * owner.
 */
final class Audioplayer_1579663888_2aac0492ce$16
		implements TrackInfoFetcher.ResultListener
{
	final Audioplayer_1579663888_2aac0492ce owner;
	final AudioItem item;

	Audioplayer_1579663888_2aac0492ce$16(Audioplayer_1579663888_2aac0492ce owner,
														 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		Audioplayer_1579663888_2aac0492ce.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(String message, int reason)
	{
		// Only reasons -3 and -1 record the message; other errors are ignored.
		if ((reason == -3) || (reason == -1))
			this.owner.trackInfoError = message;
	}
}
