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
 * IntentService that loads, expands and saves the current playlist one intent at a time on its
 * worker thread. Results go out as local broadcasts, and each status change is also written to
 * SharedPreferences so readStatus() can report it.
 */
public class Audioplayer_1610163739_ea06275828_PlaylistManager extends IntentService
{
    /**
     * This prefix and ACTION_PREFIX both begin with the string returned by getActionPrefix().
     */
    public static final String ACTION_BROADCAST_PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1610163739_ea06275828.PlaylistManager.broadcast.";
    public static final String ACTION_PREFIX    = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1610163739_ea06275828.PlaylistManager.action.";
    public static final String EXTRA_PREFIX     = "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID              = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME                         = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_FILES_RES_ID                     = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS                = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID                      = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING             = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS                           = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_TITLES_RES_ID                    = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID               = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The status is stored as the enum constant's name() and read back with valueOf(). Renaming a
     * constant makes an already stored value throw IllegalArgumentException in readStatus().
     */
    protected static final String PREF_KEY_STATUS                        = "STATUS";

    /** Name of the SharedPreferences file the status is stored in. */
    private static final String PREFS_NAME                               = "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1610163739_ea06275828.PlaylistManager";

    protected static final String BROADCAST_PLAYLIST_LOADED              = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED          = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED            = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED               = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR                        = ACTION_BROADCAST_PREFIX + "ERROR";

    public    static final String ACTION_LOAD                            = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND                            = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE                              = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL                            = ACTION_PREFIX + "CANCEL";

    /** Max age in milliseconds a stored playlist can be, before it's considered stale. */
    static final long           DEFAULT_MAX_AGE_MILLISECS                = 1000 * 60 * 60 * 24;

    /** Reference to the current playlist. */
    private static Playlist     currentPlaylist;
    /** Flag to know if we've been cancelled. */
    private volatile boolean                  cancelled;
    /** Helper to broadcast messages locally via intents. */
    private LocalBroadcastManager broadcaster;

    /** Helper object used to expand playlists. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Helper object used to read/write playlists. */
    private volatile Playlist.PlaylistFile     playlistFile;

    /** Current status of the manager, also persisted to SharedPreferences. */
    private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audioplayer_1610163739_ea06275828_PlaylistManager() { super("Audioplayer_1610163739_ea06275828_PlaylistManager"); }

    /**
     * Factory: create an Intent, specifying the playlist's filename.
     *
     * @param  filename   The name of the playlist to load.
     * @return            The created Intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610163739_ea06275828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(). A file loaded through
        // this factory is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the current playlist from storage.
     *
     * @param filename      name of the playlist file.
     * @param maxAge        max age in milliseconds a stored playlist can be, before it's considered stale.
     *                      Ignored if maxAge is zero or negative.
     * @return              The loaded Playlist, or {@code null} in the case of an error.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Kept in a field so onStartCommand() and onDestroy() can cancel it while open() or read()
        // is running.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null)
            return playlist;

        try
        {
            // The time is taken before opening, so time spent in open() does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A cancelled open returns null without setting a status here, and onHandleIntent()
            // then reports cancellation. A failed open sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
                long age = now - playlistFile.timestampMillis;
                // With maxAge 86,400,000 and a file written 90,000,000 ms ago, age > maxAge, so
                // the file is STALE. A negative age (timestamp after now) is stale too. A maxAge
                // of 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Parse the playlist file and hand the loaded playlist over to the AudioService.
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (playlistFile.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ex)
        {
            // A missing file gets its own status instead of ERROR_LOADING. Both cases return null.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Return the last known status of the playlist manager.
     *
     * @param  context     the context container.
     * @return             the status last stored by the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // This is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Check to see if status is stored, and if so read it.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(Audioplayer_1610163739_ea06275828_PlaylistManager.PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Return the common prefix of the manager's action and broadcast names.
     *
     * @return   The prefix.
     */
    public static String getActionPrefix() { return "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1610163739_ea06275828.PlaylistManager."; }

    /**
     * Set the current playlist.
     *
     * @param   playlist  The playlist to use as the now playing object.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the playlist outlives any one service instance for as long as the process
        // lives.
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a file.
     *
     * @param playlist      The Playlist to save.
     * @param filename      Filename of the playlist file to save in application's private storage.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the write starts; onDestroy() checks for it to leave a running
        // write alone.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null)
            return;

        try
        {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the manager's status, and persist it to disk.
     *
     * @param   status   to set.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError() reads it for EXTRA_STATUS.
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Broadcast an Intent to specify the playlist was saved successfully.
     *
     * @param   filename the filename the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1610163739_ea06275828_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Store the manager's status to disk.
     *
     * @param   key      for the value being stored.
     * @param   status   to store.
     */
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp == null)
            return;
        SharedPreferences.Editor spe = sp.edit();
        if (spe == null)
            return;

        spe.putString(key, status.name());

        // commit() writes synchronously, so the stored status is current once setStatus() returns.
        // Its boolean result is ignored.
        spe.commit();
    }

    /**
     * Broadcast an error with the given filename and/or playlist id and the manager's
     * internal status.
     *
     * @param filename    to include, or {@code null}.
     * @param playlistId  to include, or {@code null}.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the field, so callers must call setStatus() before broadcastError().
        intent.putExtra(Audioplayer_1610163739_ea06275828_PlaylistManager.EXTRA_STATUS,   status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1610163739_ea06275828_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1610163739_ea06275828_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here, and as saving in isSaving(), since an expand can
        // end with savePlaylist().
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set up the local broadcaster.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate() runs before any intent is delivered, so broadcaster is set before anything is
        // sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the PlaylistManager is destroyed, cancel any file operation or expansion
     * that is still running.
     */
    @Override
    public void onDestroy()
    {
        // A read, or a write that started while the status was not SAVING, is cancelled. A write
        // that started while the status is SAVING is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle the intents sent in from the activity and/or other classes.
     *
     * @see IntentService#onHandleIntent(Intent)
     *
     * @param  intent  Intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Update status.
            setStatus(PlaylistStatus.LOADING);

            final String filename  = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent() always
            // puts 0.
            final long   maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Ok, load a playlist!
            Playlist playlist = loadPlaylist(filename, maxAge);

            // cancelled is written from onStartCommand() on the main thread, hence volatile. No
            // shown code resets it, so later loads handled by this instance also end as
            // CANCELLED_LOADING.
            if (cancelled
                || (playlistFile   != null && playlistFile.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                // Finished loading the playlist.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only after a successful load.
                currentPlaylist        = playlist;
                resultIntent.putExtra(EXTRA_FILENAME,    filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(resultIntent);
                return;
            }

            // Nothing was loaded; report the status the loader ended with.
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // EXTRA_STATUS carries the reason the loader left behind: STALE, NOT_FOUND or
            // ERROR_LOADING.
            resultIntent.putExtra(EXTRA_STATUS,   status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(resultIntent);
            return;
        }

        else if (ACTION_EXPAND.equals(action))
        {
            // ----------------------------------------------------------------------------------
            // Preamble
            // ----------------------------------------------------------------------------------

            setStatus(PlaylistStatus.EXPANDING);

            // A local snapshot of the static, so the whole expansion works on one object.
            final Playlist playlist = currentPlaylist;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // All four ids must name string-array resources. The default 0 is not a valid resource
            // id, and getStringArray() then throws Resources.NotFoundException.
            final int      filesResId        = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            final int      titlesResId       = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            final int      descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int      trackTypesResId   = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            final String   filename          = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist() then rejects it with ERROR_SAVING.
            final boolean  shouldSave        = (!"".equals(filename)) &&
                                               (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);

            Resources resources = null;

            Playlist updatedPlaylist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                resources = getResources();
            }

            if (resources != null)
            {
                // Kept in a field so onStartCommand() and onDestroy() can cancel it.
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                // ------------------------------------------------------------------------------
                // Expand the already-loaded playlist
                // ------------------------------------------------------------------------------

                if (playlistExpander != null)
                {
                    final String[]          fileNames       = resources.getStringArray(filesResId);
                    final String[]          titles          = resources.getStringArray(titlesResId);
                    final String[]          descriptions    = resources.getStringArray(descriptionsResId);
                    final String[]          trackTypeIds    = resources.getStringArray(trackTypesResId);

                    // Copies the loaded playlist's metadata, which the expander is not given in
                    // its constructor.
                    playlistExpander.description = playlist.description;
                    playlistExpander.image     = playlist.image;
                    playlistExpander.author      = playlist.author;
                    playlistExpander.link        = playlist.link;

                    updatedPlaylist =  playlistExpander
                                      .expand(fileNames, titles, descriptions, trackTypeIds)
                                      .build();
                }
            }

            // This is checked after build(), so a cancel during addTracks() discards the result.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (updatedPlaylist != null)
                setStatus(PlaylistStatus.EXPANDED);
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Let AudioService know the playlist has been expanded.
            AudioService.onPlaylistExpanded(updatedPlaylist);

            if (updatedPlaylist != null)
            {
                // Finished expanding the playlist.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static now points to the expanded playlist, and a following ACTION_SAVE
                // saves that one.
                currentPlaylist  = updatedPlaylist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                broadcaster.sendBroadcast(resultIntent);
            }

            // This runs after the EXPANDED broadcast, so receivers get it before the SAVED or
            // error broadcast.
            if (shouldSave)
                savePlaylist(updatedPlaylist, filename);

            return;
        }

        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist() sets SAVING again, once its arguments pass the checks.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action))
        {
            // Nothing to do here; cancellation is handled in onStartCommand().
        }
    }

    /**
     * Handle cancel requests before passing the intent on to the IntentService.
     *
     * @see IntentService#onStartCommand(Intent, int, int)
     * @see IntentService#onHandleIntent(Intent)
     *
     * @param  intent  Intent to process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread as soon as the intent arrives. onHandleIntent() would
            // see the cancel only after the running intent had finished.
            final String action = intent.getAction();

            // Cancellation needs to be handled outside of onHandleIntent().
            if (ACTION_CANCEL.equals(action))
            {
                // 1. Ensure the current handling of the Intent is short-circuited.
                cancelled = true;
                // 2. Forward the cancel request to the file and expander helpers.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // 3. Stop the service.
                stopSelf();
            }
        }

        // A cancel intent is still queued and later reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
