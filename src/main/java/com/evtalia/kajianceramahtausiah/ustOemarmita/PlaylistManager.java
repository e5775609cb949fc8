/*
 * Loads a playlist from a file, builds an expanded copy of the current playlist from string-array
 * resources, and saves playlists, handling one queued intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * other components can check progress with readStatus and the helpers built on it. Results go out
 * as local broadcasts for loaded, not loaded, expanded, saved or error, carrying filename,
 * playlist id or status extras. A loaded or expanded playlist is kept in a static field, and the
 * expand and save actions work on whatever that field holds. Cancel intents take effect in
 * onStartCommand on the main thread, where they set a flag and cancel the file or expander in
 * progress.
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

public class PlaylistManager extends IntentService {
	/**
	 * Used both as the shared-preferences file name for the status and, with a dot added, as the
	 * prefix returned by getPrefix.
	 */
	public static final String PREFS_NAME = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager";
	
	// Save and restore constants
	private static final String STATUS_KEY = "STATUS";

	public static final String BROADCAST_ERROR = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME";
	
	//
	// Constants for saving
	//
	public static final String ACTION_SAVE = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.action.SAVE";
	
	//
	// Constants for canceling processing
	//
	public static final String ACTION_CANCEL = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.action.CANCEL";

	//
	// Constants for loading playlist
	//
	public static final String ACTION_LOAD = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//
	// Constants for saving playlist
	//
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	//
	// Constants for expanding/saving playlists
	//
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_FILES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_EXPAND = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661321_19f0f29df4.PlaylistManager.action.EXPAND";

    // Default maximum playlist age in msecs (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Assigned in onCreate, so it is ready before any intent is handled. Every result goes through
	 * it, so only receivers registered in this app's process get the broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent.
	 * Volatile makes the write visible across those threads.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status. Error and not-loaded broadcasts report it, and
	 * onDestroy checks it to leave saves alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the job in progress so that onStartCommand and onDestroy, which run on the main
	 * thread, can reach it and cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * the static accessors. A successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Builds an explicit intent for this service, so the load is queued here and not resolved
	 * through intent filters.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero: the playlist date is not checked
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been saved yet. Otherwise the stored enum name is turned
	 * back into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Constructor.
	 */
	public PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1579661321_19f0f29df4_PlaylistManager");
	}

	/**
	 * The current status name is always included, so receivers can tell which step failed, for
	 * example CANCELLED_LOADING or ERROR_SAVING. The filename and id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Broadcast error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast playlist saved
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so any component with a context can
	 * use them without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the file opens, passes the age check and is read. On the other
	 * paths it returns null and sets NOT_FOUND, STALE or ERROR_LOADING. If the file reports that
	 * it was cancelled without failing, the status set by the caller stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the file is opened, so the age is measured from the
				// start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: a file stamped 2 hours ago with a one-day limit gives 7,200,000 ≤
                    // 86,400,000, so it is read. A timestamp in the future gives a negative value,
                    // which counts as STALE unless maxAgeMillis ≤ 0 turns the check off.
                    long checkDateMillis = currentTimeMillis - playlistFile.timestampMillis;
                    // Checking date (if specified)?
                    if (maxAgeMillis <= 0 ||
                        (checkDateMillis >= 0 &&
                         checkDateMillis <= maxAgeMillis)) {
                        // Read playlist from file
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		// The superclass call sets up the IntentService worker thread, so it comes before anything
		// else here.
		super.onCreate();

		// Initialize local broadcast manager
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel processing
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null &&
				(this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService lifecycle method. Process specified Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order. A null intent is
		// ignored.
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Read extras.
                String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Maximum age (in milliseconds)
                // Note: if zero or less it means do not check the date
                long maxPlaylistAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    // Cancellation can come from the flag, the file or the expander. Any of them
                    // turns the outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!this.cancelled &&
                            (this.playlistFile == null || !this.playlistFile.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // Create broadcast intent with reply
                            if (playlist != null) {
                                // Broadcast playlist loaded
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Broadcast playlist not loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status may be NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Read extras.
                Playlist playlist = null;
                // Expansion works only on the stored current playlist. Without one, the result is
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // A missing resource-id extra gives 0.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty. Example:
                    // filename "list" with the flag true saves. A null filename passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(playlistFilename) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before the work started ends the job here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title.
                            // Description, link, author and image are copied below, so the built
                            // playlist keeps them.
                            this.expander =
                                    new Playlist.PlaylistExpander(currentPlaylist.id,
                                            currentPlaylist.title);
                            if (this.expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                this.expander.description =
                                        currentPlaylist.description;
                                this.expander.link =
                                        currentPlaylist.link;
                                this.expander.author =
                                        currentPlaylist.author;
                                this.expander.image =
                                        currentPlaylist.image;

                                // The four resource arrays are passed in the order files, titles,
                                // descriptions, track types, and build() produces the new
                                // playlist.
                                playlist = this.expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the null-playlist case, so a cancelled
                    // expansion is reported as cancelled and not as an error.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and the
                        // stored playlist is replaced just before sending.
                        AudioService.onPlaylistExpanded(playlist);
                        // Create broadcast intent with reply
                        if (playlist != null) {
                            // Broadcast playlist expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save?
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread right away. The status moves
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and a second
                            // broadcast follows.
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Saving writes whatever playlist is currently stored. If there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist currentPlaylist = PlaylistManager.getCurrentPlaylist();
                String playlistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. A cancel can
	 * therefore reach a job still running on the worker thread instead of waiting behind it. The
	 * cancel intent is still passed on to the superclass, so it is queued and later does nothing
	 * in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel processing?
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Asks for the service to stop, which leads to onDestroy and its own cancellation
			// checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename is reported as ERROR_SAVING
		// without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Error: can't save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field makes onDestroy see the writer, and onDestroy skips cancelling
			// it while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Get shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// Get editor
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Write status
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted value stay the same.
	 * The field is set first, then the preferences are written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
}
