/*
 * Passes a track fetch result for one audio item back to the owning activity, and keeps an error
 * message only for some failure codes.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

final class Audioplayer_1579663888_2aac0492ce$16
		implements TrackFetcher.ResultListener
{
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1579663888_2aac0492ce$16(AudioplayerActivity owner,
														 AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		this.owner.onTrackResult(this.item, result);
	}

	@Override
	public final void onError(String message, int reason)
	{
		// Only reasons -3 and -1 store the message on the owner; any other reason is dropped with
		// nothing recorded.
		if ((reason == -3) || (reason == -1))
			this.owner.lastErrorMessage = message;
	}
}
