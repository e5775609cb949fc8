/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, chosen by the LOAD, EXPAND and SAVE actions. Results go out as local broadcasts. Each
 * status change is kept in a volatile field and also written to SharedPreferences by setStatus, so
 * the static isExpanding-style helpers can read it from any context. The static loadedPlaylist is
 * the shared hand-off: LOAD stores what it read, EXPAND reads it and replaces it with the expanded
 * playlist, and SAVE writes it, so EXPAND and SAVE need a prior LOAD or setLoadedPlaylist call.
 * CANCEL acts in onStartCommand, which sets a flag and cancels the current file store or expander.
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

public class Audioplayer_1579662253_3a52b0b502_PlaylistManager extends IntentService {
	private static final String PKG = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662253_3a52b0b502.PlaylistManager";
	private static final String INTENT_PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662253_3a52b0b502";
	
	public static final String ACTION_LOAD   = INTENT_PREFIX + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = INTENT_PREFIX + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = INTENT_PREFIX + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = INTENT_PREFIX + ".PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra";
	
	public static final String EXTRA_FILENAME           = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_STATUS				= EXTRA_PREFIX + ".STATUS";
	
	public static final String BROADCAST_PREFIX = INTENT_PREFIX + ".PlaylistManager.broadcast";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = BROADCAST_PREFIX + ".ERROR";
	
	/**
	 * Status lives in its own preferences file under a single key, so only the most recent status
	 * is kept.
	 */
	private static final String PREFS_NAME        = PKG;
	private static final String PREFS_STATUS_KEY  = "STATUS";
	
	// The file store object.
	private volatile Playlist.PlaylistFile fileStore = null;
	
	// The playlist file expander.
	private volatile Playlist.PlaylistExpander expander = null;
	
	// The status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flag indicating whether an operation has been cancelled.
	private volatile boolean cancelled = false;
	
	// The local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;
	
	
	// The most recently loaded or expanded playlist.
	private static Playlist loadedPlaylist = null;

	/**
	 * Creates an Intent for loading a playlist.
	 * @param   context
	 * @param   filename
	 * @return  An Intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the freshness check in loadPlaylist, so any file timestamp is
		// accepted. The 24-hour default in onHandleIntent applies only when this extra is absent.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1579662253_3a52b0b502_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	
	/**
	 * Loads the specified playlist file as long as the resulting playlist is not stale.
	 * @param   filename
	 * @param   maxAgeMilliSecs
	 * @return  The loaded playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Returns the playlist only when the file opened without cancel or failure and passed the
		// age check. Stale, failed, missing and cancelled loads all return null, with the status
		// telling them apart.
		Playlist result = null;
		PlaylistStatus finalStatus;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				long startTime = System.currentTimeMillis();
				fileStore.open(this, filename);
				if ((!fileStore.isCancelled()) && (!fileStore.hasFailed())) {
					// The age is the start time minus the file's timestamp. For example, a file
					// stamped 1000 ms before the start, with a max age of 5000, gives 1000, which
					// is in range, so it is read. A timestamp later than the start gives a
					// negative age and counts as stale.
					long elapsedTime = startTime - fileStore.timestampMillis;
					if ((maxAgeMilliSecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMilliSecs))) {
						result = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Stale.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null here without setting a status; the caller then
				// reports CANCELLED_LOADING.
				return result;
			} catch (FileNotFoundException e) {
				// FileNotFoundException maps to NOT_FOUND and any other IOException to
				// ERROR_LOADING. The single setStatus after the catches records whichever was
				// chosen.
				finalStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(finalStatus);
		}
		return result;
	}
	
	/**
	 * Reads the status flag.
	 * @param   wrapper
	 * @return  Status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY)))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Returns the action prefix.
	 * @return  Action prefix.
	 */
	public static String getActionPrefix() {
		// The returned prefix ends with a dot and is the leading part of every ACTION_ string, so
		// callers can match this service's actions by prefix.
		return (INTENT_PREFIX + ".PlaylistManager.");
	}
	
	/**
	 * Sets the loaded playlist.
	 * @param playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// The field is static, so the value outlives service instances and lets EXPAND or SAVE run
		// without a LOAD in the same instance.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist under the given filename.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips writing and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore == null)
				return;
			try {
				fileStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and error broadcast below for the
				// invalid-input and IOException paths only.
				return;	// Saved successfully.
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets and saves the status flag.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field serves this instance and onDestroy, while the persisted copy serves readStatus
		// callers in other components.
		saveStatus(PREFS_STATUS_KEY, status);
	}
	
	/**
	 * Broadcasts an intent to indicate that a playlist has been saved.
	 * @param filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves a (keyed) status.
	 * @param status
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts and intent to indicate that an error has occurred.
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the status name so receivers can tell causes apart, for
		// example CANCELLED_LOADING from ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gets the loaded playlist.
	 * @return The previously loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @return true if the playlist manager is currently expanding a playlist, i.e. if the status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/** @return true if the playlist manager is currently loading or expanding a playlist */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to a running service.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/** @return true if the playlist manager is currently saving or expanding a playlist */
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates the service; the name is used for the worker thread.
	 */
	public Audioplayer_1579662253_3a52b0b502_PlaylistManager() {
		// The name passed to super becomes the name of the IntentService worker thread.
		super("Audioplayer_1579662253_3a52b0b502_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish. Other pending or running file work is marked
	 * CANCELLED, and a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel unfinished file operations (unless saving) and expanding.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null))
			if ((fileStore.isPending()) || (fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		if (expander != null)
			if ((expander.isPending()) || (expander.isRunning())) {
				expander.cancel();
			}
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE requests on the worker thread.
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService calls this once per queued intent, in order, on one worker thread, so
		// LOAD, EXPAND and SAVE never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOAD
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This default is used only when the
				// intent has no max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;
				if ((filename != null) && (!"".equals(filename))) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// This catches cancellation from either the onStartCommand flag or a cancelled
					// file store. loadPlaylist sets no status in that case, so CANCELLED_LOADING
					// is recorded here.
					if ((cancelled) || ((fileStore != null) && (fileStore.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result here means the playlist was stale, not found or failed to
						// load. The status extra tells receivers which.
						if (loadedPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before broadcasting, so receivers
								// calling getLoadedPlaylist get this playlist.
								Audioplayer_1579662253_3a52b0b502_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD, EXPAND or
				// setLoadedPlaylist call. Without one it goes straight to ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String playlistID = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// All four array resource IDs must be supplied. A missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an ID with no
					// resource.
					int filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// The cancel flag is checked before any expansion work starts, so a CANCEL
					// that arrived earlier skips the resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files        = res.getStringArray(filesResID);
								String[] titles       = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes	  = res.getStringArray(trackTypesResID);
								expander.link = playlist.link;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.image = playlist.image;
								// The metadata above is copied before expanding so the built
								// playlist keeps the source playlist's link, author, description
								// and image.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence over any result it produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced with the expanded version, so a
								// later SAVE writes the expanded tracks.
								Audioplayer_1579662253_3a52b0b502_PlaylistManager.loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save after expanding.
							if (saveAfterExpanding) {
								// The save runs after the EXPANDED broadcast and moves the status
								// on to SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared, which may be the loaded or the
				// expanded version.
				savePlaylist(Audioplayer_1579662253_3a52b0b502_PlaylistManager.loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent arrives, so a CANCEL takes
			// effect while the worker is still busy. This cross-thread access is why the shared
			// fields are volatile.
			if ((action != null) && (ACTION_CANCEL.equals(action))) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service once the queue drains, and onDestroy then cancels any
				// unfinished work.
				stopSelf();
			}
		}
		// super queues the intent as well, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
