/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in a volatile field and under the key STATUS in private shared preferences, so
 * the static checks such as isLoadingOrExpanding can read progress from any ContextWrapper. The
 * playlist last loaded or expanded is held in a static field that ACTION_EXPAND and ACTION_SAVE
 * read back, so they need a playlist set first by a load, an expand or setCurrentPlaylist. A
 * cancel is acted on in onStartCommand on the main thread, where it flags the service, marks the
 * current store and expander as cancelled and stops the service.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579664701_e7050dc813_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.action.CANCEL";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579664701_e7050dc813.PlaylistManager";
	/**
	 * Static, so it outlives each service instance and is shared by the static accessors and by
	 * every request this service handles.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, and every broadcast helper dereferences it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1579664701_e7050dc813_PlaylistManager()
	{
		super("Audioplayer_1579664701_e7050dc813_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age. An intent without
	 * this extra would get 86400000 ms (24 hours) in onHandleIntent instead.
	 */
	static Intent buildLoadIntent(Context packageContext, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1579664701_e7050dc813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * The result ends in a dot, so it is not the name that readStatus and saveStatus pass to
	 * getSharedPreferences.
	 */
	public static String getPreferencesName()
	{
		return PREFERENCES_NAME + ".";
	}

	/**
	 * These checks read the stored status, not a live field, so they report the last status any
	 * instance committed, even after the service has stopped. That value stays until the next
	 * setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Seeds the playlist that expand and save act on. With null, a later expand ends in
	 * ERROR_EXPANDING and a later save ends in ERROR_SAVING.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1579664701_e7050dc813_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1579664701_e7050dc813_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the stored playlist only if it is no older than maxAgeMillisecs. A value of 0 or less
	 * accepts any age. Example: with a max age of 86400000 and a timestamp 90000000 ms old, the
	 * result is STALE and null. A timestamp in the future gives a negative age, which also counts
	 * as stale. Returns null on stale, not found, I/O error, cancel or failed open. On a cancel
	 * the status stays LOADING, and a failed open sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can mark this store cancelled while
		// open or read runs.
		this.playlistStore = new Playlist.PlaylistFile();
		if (this.playlistStore != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				this.playlistStore.open(this, fileName);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
				{
					long age = (now - this.playlistStore.timestampMillis);
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = this.playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets SAVED and broadcasts only when write returns normally. A null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an error broadcast, which has
	 * EXTRA_FILENAME only if the name is not null.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		Boolean success = false;

		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// Set again even after ACTION_SAVE set it, because the expand path calls this method
			// directly while the status is EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.write(this, fileName);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored entry stay in step.
	 * commit writes synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load still pending or running is cancelled by setting the store's state directly. A store
	 * is left alone while the status is SAVING, so a save can finish. A pending or running
	 * expander is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null)
		{
			if (this.playlistStore.isPending() || this.playlistStore.isRunning())
				this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for one intent at a time. Each branch first sets an in-progress
	 * status, so the static checks see the request before any work starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				boolean error = false;

				if (fileName == null || "".equals(fileName))
				{
					error = true;
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is still dropped as CANCELLED_LOADING.
					if (cancelled ||
						(this.playlistStore != null && this.playlistStore.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, fileName);
					}
					else
					{
						// Stale, missing and unreadable files end here. EXTRA_STATUS tells
						// receivers which case it was, for example STALE for a file older than the
						// age limit.
						Intent broadcastIntent = new Intent();
						if (broadcastIntent != null)
						{
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

				// Only a null or empty file name sets error. The broadcast leaves out
				// EXTRA_FILENAME when the name is null.
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from the current one plus four string-array resources
				// whose ids come from the intent. The result becomes current and can be saved at
				// once.
				setStatus(PlaylistStatus.EXPANDING);

				boolean error = false;
				Playlist playlist = null;
                final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					final String sourcePlaylistId = sourcePlaylist.id;
					// A missing id extra reads as 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this empty check, so asking to save with no name still
					// reaches savePlaylist, which then reports ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's description, link, author and image into
								// the expander.
								this.expander.description = sourcePlaylist.description;
								this.expander.link = sourcePlaylist.link;
								this.expander.author = sourcePlaylist.author;
								this.expander.image = sourcePlaylist.image;

								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards whatever
					// build produced.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (playlist != null)
					{
						// EXPANDED is set and broadcast before any save, after which the status
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(sourcePlaylist, playlist);

						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the request the worker is running. The cancel intent is still passed to
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

				if (this.expander != null)
					this.expander.cancel();

				// With no start id, stopSelf stops the service even when other intents are still
				// queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Makes the playlist current before broadcasting, so a receiver that calls getCurrentPlaylist
	 * already sees it. The broadcast carries only the file name and the playlist id.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			if (broadcastIntent != null)
			{
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				this.currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
	}

	/**
	 * AudioService is notified before the playlist becomes current and before the broadcast, and
	 * receivers get only the new playlist's id.
	 */
	private void broadcastPlaylistExpanded(Playlist sourcePlaylist, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();
			if (broadcastIntent != null)
			{
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				AudioService.onPlaylistExpanded(playlist);

				this.currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		if (broadcastIntent != null)
		{
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * EXTRA_STATUS is the status at send time, so callers set the error status first. Null
	 * arguments leave their extras out.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		if (broadcastIntent != null)
		{
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

			if (fileName != null)
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

			if (playlistId != null)
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
