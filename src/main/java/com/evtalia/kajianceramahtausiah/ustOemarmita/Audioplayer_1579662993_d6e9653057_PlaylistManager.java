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

/**
 * Handles loading, expanding and saving playlists in the background.
 *
 * <p>The behaviour of the PlaylistManager is mainly defined by the actions it is started with.
 * Results are reported through local broadcasts.</p>
 *
 * <p>When the LOAD action is sent, a playlist is loaded from a file and a PLAYLIST_LOADED
 * broadcast is sent, or PLAYLIST_NOT_LOADED if no playlist could be loaded.</p>
 *
 * <p>When the EXPAND action is sent, the last loaded playlist is expanded from string array
 * resources and a PLAYLIST_EXPANDED broadcast is sent.</p>
 */
public class Audioplayer_1579662993_d6e9653057_PlaylistManager extends IntentService {
	/**
	 * An action to request that the PlaylistManager load a playlist file.
	 *
	 * <p>When sending this intent, you must also set two extras:<br/>
	 *  FILENAME - A string containing the playlist file name.<br/>
	 *  MAX_AGE_MILLISECS - The maximum age of the file to be considered fresh, in milliseconds.
	 *	</p>
	 */
	public static final String ACTION_LOAD =	"com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662993_d6e9653057.PlaylistManager.action.LOAD";

	/**
	 * An action to request that the PlaylistManager save the loaded playlist.
	 *
	 * <p>When sending this intent, you must also set one extra:<br/>
	 *  FILENAME - A string containing the playlist file name.
	 *	</p>
	 */
	public static final String ACTION_SAVE =	"com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662993_d6e9653057.PlaylistManager.action.SAVE";

	/**
	 * An action to request that the PlaylistManager expand the last loaded playlist.
	 *
	 * <p>When sending this intent, you must also set four extras:<br/>
	 *  FILES_RES_ID - The ID of a string array containing file names.<br/>
	 *  TITLES_RES_ID - The ID of a string array containing track titles.<br/>
	 *  DESCRIPTIONS_RES_ID - The ID of a string array containing track descriptions.<br/>
	 *  TRACK_TYPES_RES_ID - The ID of a string array containing track types.<br/>
	 *  SAVE_AFTER_EXPANDING - An optional extra specifying whether the expanded playlist should be saved
	 *  to FILENAME. Defaults to false.
	 *	</p>
	 */
	public static final String ACTION_EXPAND =	"com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662993_d6e9653057.PlaylistManager.action.EXPAND";

	/**
	 * An action to cancel loading, expanding, or saving the playlist.
	 *
	 * <p>When sending this intent, no extras need to be set.</p>
	 */
	public static final String ACTION_CANCEL =	"com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662993_d6e9653057.PlaylistManager.action.CANCEL";

	/**
	 * The preferences file name is this prefix minus its trailing dot; readStatus and saveStatus
	 * must derive it the same way or they read and write different files.
	 */
	private static final String PACKAGE_PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579662993_d6e9653057.PlaylistManager.";

	/**
	 * A broadcast sent when a playlist has been loaded.
	 *
	 * <p>It carries the FILENAME and PLAYLIST_ID extras.</p>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME. The status is whatever loadPlaylist last set:
	 * STALE, NOT_FOUND or ERROR_LOADING, the last also when the file opened as failed.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Always carries EXTRA_STATUS; FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * A broadcast containing the results of expanding the last loaded playlist.
	 *
	 * <p/>This event is broadcast only when the playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";

	/**
	 * An event sent when the current playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * A file name to specify which playlist to load or save.
	 *
	 * <p>It must be specified for ACTION_LOAD and ACTION_SAVE, and for ACTION_EXPAND when the
	 * expanded playlist should be saved.</p>
	 */
	public static final String EXTRA_FILENAME =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME";

	/**
	 * A missing resource ID extra reads as 0, and that value is passed straight to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A null FILENAME still leaves this flag effective; savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long representing the maximum age in milliseconds for a playlist to load.
	 *
	 * <p>If the age of the playlist file exceeds this value when sending ACTION_LOAD, the status
	 * becomes STALE and PLAYLIST_NOT_LOADED is broadcast. A value of zero or less disables the
	 * check; if the extra is missing, one day is used.</p>
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =	"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status of the last status update.
	 *
	 * <p>This extra is present in PLAYLIST_NOT_LOADED and ERROR broadcasts. The application can use
	 * it to determine why a failure occurred.</p>
	 */
	public static final String EXTRA_STATUS =			"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS";

	/**
	 * A string containing the ID of the playlist the broadcast refers to.
	 *
	 * <p>This extra is present in PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and in ERROR
	 * broadcasts when the playlist is known.</p>
	 */
	public static final String EXTRA_PLAYLIST_ID =			"com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE act on it, and only a
	 * successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This flag is never cleared, so once CANCEL arrives it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	
	/**
	 * Creates an intent to start the PlaylistManager and load a playlist file.
	 * @param context the application context
	 * @param fileName the playlist file name
	 * @return an intent to start the PlaylistManager service
	 * @see Audioplayer_1579662993_d6e9653057_PlaylistManager#ACTION_LOAD
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audioplayer_1579662993_d6e9653057_PlaylistManager.ACTION_LOAD, null, context,
				Audioplayer_1579662993_d6e9653057_PlaylistManager.class);
		intent.putExtra(Audioplayer_1579662993_d6e9653057_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 disables the freshness check, so a load started from this intent never
		// ends as STALE.
		intent.putExtra(Audioplayer_1579662993_d6e9653057_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1579662993_d6e9653057_PlaylistManager() {
		// This name is used for the IntentService worker thread.
		super("Audioplayer_1579662993_d6e9653057_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * <p>This method should be called in a non-UI thread. It will attempt to load the playlist
	 * from a file and, if a valid playlist can not be loaded, it will return a {@code null}.</p>
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loaded = null;
		// Kept in a field so that CANCEL or onDestroy can mark it cancelled while the read is in
		// progress.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// current time, used to compute the age of the playlist file
				long currentTime = System.currentTimeMillis();
				loader.open(this, fileName);
				
				// Returns null here; a failure sets ERROR_LOADING, and the caller checks for
				// cancellation next.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					// compute age of playlist file
					long age = currentTime - loader.timestampMillis;
					// A zero or negative limit always loads. Otherwise a one-day limit
					// (86,400,000) with a file two hours old (age 7,200,000) loads. A negative
					// age, from a modification time in the future, counts as stale.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// load the file
						loaded = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// This runs before the caller's cancellation check, so AudioService is
						// notified even when the caller then broadcasts an error instead of
						// LOADED.
						AudioService.onPlaylistLoaded(loaded);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						loaded = null;
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loaded = null;
			}
		}
		else {
			loaded = null;
		}

		return loaded;
	}

	/**
	 * Reads the status of the PlaylistManager.
	 *
	 * <p>This method may be used by the application to check whether the PlaylistManager is
	 * loading, expanding or saving a playlist.</p>
	 *
	 * @param contextWrapper a ContextWrapper
	 * @return the status of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences globalSettings = contextWrapper.getSharedPreferences(PACKAGE_PREFIX.substring(0,
				PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (globalSettings != null && globalSettings.contains("STATUS")) {
			// valueOf throws if the stored string is not a PlaylistStatus name. With no STATUS
			// key, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(globalSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The returned prefix includes the trailing dot.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	
	/**
	 * Replaces the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1579662993_d6e9653057_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name ends in ERROR_SAVING. The error broadcast
		// omits FILENAME only when it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The writer replaces the reader in the loader field; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, and the stored copy lets readStatus see the status from
		// outside the service.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent result = new Intent();
	    result.setAction(BROADCAST_PLAYLIST_SAVED);
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    result.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(result);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// get the shared preferences of the PlaylistManager
		SharedPreferences preferences = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		
		if (preferences != null) {
			// get editor and modify
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
	    result.setAction(BROADCAST_ERROR);
	    result.addCategory(Intent.CATEGORY_DEFAULT);
	    // Callers set the failure status first, so this reports the reason for the error.
	    result.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
	    	result.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	    	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		localBroadcastManager.sendBroadcast(result);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, which stays at the last value written even after
	 * the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is not marked cancelled while SAVING; only reads, or writes under
		// another status, are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// read action from intent
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty name fails with ERROR_LOADING before any file is touched.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Cancellation wins even when a playlist was read; loadedPlaylist is then left
				// unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					Intent result = new Intent();
				    result.setAction(BROADCAST_PLAYLIST_LOADED);
				    result.addCategory(Intent.CATEGORY_DEFAULT);
				    loadedPlaylist = playlist;
				    result.putExtra(EXTRA_FILENAME, fileName);
				    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(result);
				}
				else {
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(result);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier LOAD or from setLoadedPlaylist in
				// this process; otherwise it fails with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the resources are read, so that CANCEL
							// can reach it during expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlist.description;
								currentExpander.link = playlist.link;
								currentExpander.author = playlist.author;
								currentExpander.image = playlist.image;
								expanded = currentExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
					
				// A cancellation during expansion discards any result and keeps the previous
				// loadedPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent result = new Intent();
					    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    result.addCategory(Intent.CATEGORY_DEFAULT);
					    // Later SAVE and EXPAND requests work on the expanded playlist.
					    loadedPlaylist = expanded;
					    result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						localBroadcastManager.sendBroadcast(result);
					}

					// The save runs after the EXPANDED broadcast, so a SAVED or ERROR broadcast
					// follows it.
					if (save) {
						savePlaylist(expanded, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static loadedPlaylist. A null playlist or a missing FILENAME ends in
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread so that CANCEL acts at once instead of waiting
			// behind queued intents. stopSelf then ends the service, and intents still queued are
			// not handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The super call also queues CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
