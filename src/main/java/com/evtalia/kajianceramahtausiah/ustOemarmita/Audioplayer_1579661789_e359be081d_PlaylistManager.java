/*
 * Background service that loads, expands and saves a Playlist one request at a time and reports
 * each outcome as a local broadcast. onHandleIntent runs LOAD, EXPAND and SAVE in turn on the
 * IntentService worker thread. CANCEL is caught earlier, in onStartCommand on the main thread, and
 * flags the running loader or expander through volatile fields. Each stage writes a PlaylistStatus
 * to a field and to shared preferences, so the static getStatus, isLoading and isSaving checks
 * work from any component. The result is held in the static currentPlaylist, which EXPAND uses as
 * its source and SAVE writes out.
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

public class Audioplayer_1579661789_e359be081d_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661789_e359be081d.PlaylistManager.";
    }

    /**
     * Static, so the last loaded or expanded playlist stays readable through getCurrentPlaylist
     * after this service instance is gone.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the loader for the current load, or the writer for the current save. It is volatile
     * because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent runs.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last persisted status. broadcastError and PLAYLIST_NOT_LOADED read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL request. LOAD checks it after loading, and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING, not only SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. An intent without
     * this extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audioplayer_1579661789_e359be081d_PlaylistManager.class);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1579661789_e359be081d_PlaylistManager() {
        super("Audioplayer_1579661789_e359be081d_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing was stored. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661789_e359be081d.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while an earlier job is still inside onHandleIntent. The CANCEL intent is then
            // queued as well and ignored there.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the writer from savePlaylist, so it is not
        // cancelled. A pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sets status to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, or this branch sets CANCELLED_LOADING.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME");
                // The default limit is 24*60*60*1000 = 86,400,000 ms, while createLoadIntent
                // always puts 0.
                final long maxAge = intent.getLongExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000l);

                // A missing or empty filename skips loading. When the filename was null, the error
                // broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The result is reported only if no cancel reached the service flag, the
                    // loader, or an expander left over from an earlier EXPAND.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // On null, status is whatever loadPlaylist left (STALE, NOT_FOUND or
                        // ERROR_LOADING), and it is sent as the STATUS extra.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so that receivers calling getCurrentPlaylist see
                            // the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one's metadata plus four
                // string-array resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist sourcePlaylist = currentPlaylist;
                Resources resources = null;

                if (sourcePlaylist != null) {
                    // All four ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0.
                    final int filesResId = intent.getIntExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename =
                            intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Only an empty filename forces the flag off. With a null filename the flag is
                    // still read, and savePlaylist later reports ERROR_SAVING with no FILENAME
                    // extra.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        resources = sourcePlaylist == null ? null : getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (playlistExpander != null) {
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;

                                playlist = playlistExpander.expand(resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during expansion wins even if build
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs in the same job, so status moves from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds now. If that is null, or the filename
                // is missing or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing, handled by onStartCommand()
            }
        }
    }

    /**
     * Returns the read playlist only when the file opens, is neither cancelled nor failed, and is
     * young enough; otherwise it returns null with the reason in status. Example: with maxAge
     * 86,400,000 and a file stamped 90,000,000 ms before currentTime, the result is STALE. A
     * timestamp after currentTime gives a negative age, which is also STALE unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening is not counted in the file's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                // On cancel, status is left as LOADING; onHandleIntent reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long fileTime = playlistLoader.timestampMillis;
                        long age = currentTime - fileTime;
                        if (maxAge <= 0 ||
                                (age >= 0 && age <= maxAge)) {
                            result = playlistLoader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified here, before onHandleIntent decides whether
                            // to report the load, so it hears of the load even when a later cancel
                            // suppresses the broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaces playlistLoader with a writer for this playlist. Success gives SAVED and
     * PLAYLIST_SAVED; a write failure gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because EXPAND calls this method directly, without the status
            // change made by the SAVE action.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every transition goes through here, so the field and the stored preference stay equal.
     * commit writes synchronously, so getStatus in another component sees the change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(final String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.evtalia.kajianceramahtausiah.ustOemarmita.Audioplayer_1579661789_e359be081d.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is taken from the field, so setStatus must run first. FILENAME and PLAYLIST_ID are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(
                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(
                    "com.evtalia.kajianceramahtausiah.ustOemarmita.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
