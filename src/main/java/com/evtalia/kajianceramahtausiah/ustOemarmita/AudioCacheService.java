/*
 * Keeps one in-memory audio download cache current for a named cache file and lets clients query
 * and change its items, start, cancel or delete downloads, and save, load or merge cache files.
 * Saving, loading, downloading and updating other caches run in the AudioCacheSaver,
 * AudioCacheLoader, FileDownloader and AudioCacheUpdater services, whose local broadcasts come
 * back to the four receiver inner classes. Those receivers move per-item status, update the
 * pending-download set and the active-download count, and send this service's own AudioCache
 * broadcasts. A static registry maps file names to caches, and a cache is registered before a save
 * or load names it. Change and save timestamps decide when the current cache is written back: when
 * the last tracked download ends, and in onDestroy.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by passing each item call to whatever AudioCacheMap is current, so
 * callers always see the cache most recently switched in.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Name of the file the current cache belongs to. Empty means no file has been chosen yet, and
     * setCurrentFile treats that case by merging the in-memory cache into the first chosen file.
     */
    private String currentFileName = "";
    /**
     * Name of the save now running. Saver broadcasts for any other name are ignored, startSaver
     * drops a second request for this name, and each saver outcome resets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load now running. loadCache drops a repeat request for this name, and loader
     * outcomes for other names are ignored.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends. Each of the three saver outcomes loads it when it
     * is non-empty and then clears it.
     */
    private String pendingFileName = "";
    /**
     * hasUnsavedChanges compares these two. Status changes and loads advance lastChangeTime; only
     * a successful save advances lastSaveTime, to the time that save started (saveStartTime).
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts, not when it ends. For example, if a save starts at 1000 and a
     * status change arrives at 1500, SAVED sets lastSaveTime to 1000, and 1500 > 1000 keeps the
     * cache marked unsaved.
     */
    private long saveStartTime;

    // Reports file deletions done by the cache.
    private AudioCacheMap.CacheDeleteListener deleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public void onFileDeleted(String uri, String path, boolean result) {
                    // On failure the error broadcast carries the item uri as its FILE extra and a
                    // message that names the path.
                    if (result) broadcastDeleted(uri, path);
                    else {
                        broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built during field initialisation, before onCreate, and without a status listener. onCreate
     * keeps this instance unless it is null or EMPTY, and attaches cacheStatusListener to it
     * there.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Set in onCreate. Every receiver registration and every broadcast helper goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused. Each use overwrites its text, and
     * PROGRESS also overwrites its bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that put the service in the foreground. Every end of a tracked download
     * lowers it. At zero or below it is clamped to 0, the cache is saved if it changed, and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris handed to FileDownloader or seen as DOWNLOADING and not yet finished. The set is kept
     * null rather than empty: each removal sets it to null once it empties, and isPendingDownload
     * reads null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second listener. cacheStatusListener forwards each status change to it after
     * sending the broadcast, when it is non-null.
     */
    private CacheStatusListener statusListener;

    /**
     * Static, so one map is shared by every instance and outlives the service. It stays null until
     * the first registerCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /* package */ static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each call counts one more active download and posts the notification again under the same
     * id, so downloads running at the same time share one foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache under a filename, or removes the registration
     * when the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {

        // A null or empty name is ignored for both put and remove, so such names can never be
        // looked up in the registry.
        if (filename == null || filename.length() <= 0) return;
        if (AudioCacheService.cacheRegistry == null) {
            AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheRegistry == null) return;
        // A ConcurrentHashMap rejects null values, so a null cache is turned into a removal
        // instead of a put.
        if (audioCache != null) AudioCacheService.cacheRegistry.put(filename, audioCache);
        else AudioCacheService.cacheRegistry.remove(filename);
    }

    /**
     * Retrieves a registered audio cache by its filename.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, for an unknown name, or when nothing was ever
        // registered. Callers read null as "no cache loaded under this name".
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
            result = AudioCacheService.cacheRegistry.get(filename);
        }
        return result;
    }

    /**
     * Sets the notfound_<filename> flag in the private "AudioCacheService" preferences. Once the
     * flag is set, scheduleMergeAndDelete skips that file, and nothing in this class clears the
     * flag again.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so a following getBoolean already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to every cache this service makes current. Each status change marks the cache as
     * changed, broadcasts STATUS_CHANGE, and then tells statusListener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String filePath, CacheItem.CacheStatus newStatus) {

            // This timestamp is what makes hasUnsavedChanges true. That in turn makes
            // saveCurrentCache write the cache when the last download ends or when the service is
            // destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, so receivers must map it back
            // with CacheStatus.valueOf.
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.STATUS", newStatus.name());
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILE", filePath);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filePath, newStatus);
            }
        }
    };

    /**
     * Handles the three outcomes of AudioCacheSaver. Only broadcasts whose FILENAME equals
     * savingFileName count; late broadcasts from earlier saves fall through untouched.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR the changes still
                    // count as unsaved, and so do changes made while the save ran.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets a later startSaver call for the same file go ahead
                    // instead of being dropped as a duplicate.
                    savingFileName = "";

                    // loadCache already clears pendingFileName when it starts that name. This
                    // clear also covers the case where loadCache returned early because the file
                    // was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    // The cancellation is passed on as AudioCache CANCELLED with the filename.
                    // lastSaveTime stays unchanged, so the next check still sees unsaved changes.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    // This error broadcast carries no message and an empty FILE extra, so
                    // listeners cannot tell which save failed.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Refuses a null or empty name or a null cache. A request for the name already being saved is
     * dropped, not queued. The cache is registered under the name first, because the saver intent
     * carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {

        if (filename == null || filename.length() <= 0 ||
                audioCache == null) return;
        if (filename.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this,
                AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, audioCache);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
        savingFileName = filename;
        // Taken before the saver starts, so any change made from here on stays newer than the
        // lastSaveTime that SAVED will set.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later, and startService
        // before that.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /* package */ void loadCache(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Each of these item setters does nothing once onDestroy has set currentCache to null.
     */
    @Override
    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(
            String key, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Public but not part of CacheManager. It only flips the item's downloaded flag in the current
     * cache.
     */
    public void setItemDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Handles AudioCacheLoader outcomes of two kinds: a plain load of the current file, and a
     * merge-and-delete load of another file requested by scheduleMergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // The MERGE_AND_DELETE extra on the result decides the branch. It defaults to
                // false, which treats the result as a plain load.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the current cache into the loaded one, make that the
                    // current cache and delete its file.

                    do {

                        // Merging the current file into itself and then deleting its stream file
                        // would lose it, so the current file is skipped.
                        if (filename.equals(currentFileName)) break;

                        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
                        if (audioCache == null) break;

                        // The loaded cache gets this service's listeners before it becomes
                        // current, so its later status changes and deletions are reported here.
                        audioCache.deleteListener = deleteListener;
                        audioCache.statusListener = cacheStatusListener;
                        // The identity check keeps a cache from being merged into itself.
                        if (audioCache != currentCache && currentCache != null) {
                            audioCache.merge(currentCache);
                        }

                        // Set result as current cache.
                        currentCache = audioCache;
                        // The merged cache takes over the current file's registry slot, while
                        // currentFileName stays the same. Later saves therefore write the merged
                        // content to the current file.
                        AudioCacheService.registerCache(currentFileName, currentCache);

                        // getFileStreamPath resolves the bare name inside the app's private files
                        // directory.
                        File f = getFileStreamPath(filename);
                        final String path = f.getAbsolutePath();
                        if (f.exists()) {

                            // Schedule async deletion on the cache file.
                            FileDeleteTask task = new
                                    FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    });
                            String[] params = new String[]{path};
                            task.execute(params);

                        }

                        // The flag keeps scheduleMergeAndDelete from asking for this file again,
                        // and the registration for the merged-away name is dropped.
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                            cacheRegistry.remove(filename);
                        }

                        // Counts the merge as a change, so the merged cache is saved at the next
                        // save check.
                        lastChangeTime = System.currentTimeMillis();
                        // loadingFileName is left alone here, because merge loads are started
                        // directly and never through loadCache.
                        broadcastLoaded(filename);
                    } while (false);

                } else {

                    // A plain load is applied only if its file is still the current one. After a
                    // switch to another file, the result is ignored.
                    if (filename.equals(currentFileName)) {
                        // Merges the interim cache into the loaded one. If nothing is registered
                        // under the name, switchToCache builds an empty cache and calls loadCache,
                        // which returns early because loadingFileName still holds this name.
                        switchToCache(filename, true);

                        if (filename != null && filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
                // Cancellations of loads other than the one in flight are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");

                // For a merge load, a missing file is flagged so it is not requested again, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.MERGE_AND_DELETE", false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");

                // Errors from merge loads are silent. Errors from a plain load are reported only
                // for the load in flight.
                if (!intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Adopts the cache registered under the filename, or makes a new empty cache current at once
     * and starts loading the file. The loaded contents arrive later through a LOADED broadcast.
     */
    private void switchToCache(String filename, boolean saveCurrentCache) {

        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        if (audioCache != null) {

            // The adopted cache may have been built elsewhere, so this service's listeners are
            // attached before it becomes current.
            audioCache.deleteListener = deleteListener;
            audioCache.statusListener = cacheStatusListener;

            // Merges only when asked to, and never a cache into itself.
            if (saveCurrentCache && currentCache != null && audioCache != currentCache) {
                audioCache.merge(currentCache);
            }
            currentCache = audioCache;
        } else {
            // The new cache is registered before loadCache, so the name already resolves while the
            // load runs.
            AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            currentCache = cache;

            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        }
        // Set in both branches, and only after currentCache has changed.
        currentFileName = filename;
    }

    private void saveCurrentCache() {

        // Writes only when something changed since the last successful save. An empty
        // currentFileName makes startSaver drop the request.
        if (hasUnsavedChanges()) {

            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before the receiver registrations below and before any broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Create the notification channel if we're on Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id "audio_cache" must match the channel id given in getNotificationBuilder. Low
            // importance posts the progress notification without sound.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and shows no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Don't try to overwrite the current cache if we already have
        // one that is specific.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // Attached even when an existing cache was kept, so every status change from here on
        // updates lastChangeTime.
        currentCache.statusListener = cacheStatusListener;

        // Register the status broadcast on the file downloader.
        if (downloaderReceiver == null) {

            // The receiver listens on LocalBroadcastManager, so only broadcasts sent inside this
            // app reach it.
            IntentFilter filter = new IntentFilter("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the broadcast handling for the AudioCacheSaver.
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty means saver broadcasts for any earlier save are ignored.
                savingFileName = "";
            }
        }

        // Register the broadcast handling for the AudioCacheLoader.
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from empty lets the first loadCache call go ahead for any name.
                loadingFileName = "";
            }
        }

        // Register the broadcast handling for the AudioCacheUpdater.
        if (updaterReceiver == null) {

            // These are the outcomes of AudioCacheUpdater, which is started for finished downloads
            // that belong to a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are removed first, so no broadcast can arrive while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name before saveCurrentCache below keeps startSaver from dropping the
            // final save as a duplicate.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save unsaved cache changes before tearing down this service.
        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The registry is static and outlives this service, so this instance's listeners are
        // removed from every registered cache. Listeners set by anyone else are left in place.
        if (cacheRegistry != null) {
            for (AudioCacheMap audioCache : cacheRegistry.values()) {
                if (audioCache.statusListener == cacheStatusListener) audioCache.statusListener = null;
                if (audioCache.deleteListener == deleteListener) audioCache.deleteListener = null;
            }
        }
        // From here on the CacheManager methods return their empty defaults, and the item setters
        // do nothing.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action. START only makes sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.START")) {
            // Just start the service.
        } else if (action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED, nothing is saved unless there were changes after the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (!action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.DOWNLOAD")) {
                startDownload(intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI"),
                        intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // with a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;// Use onRebind() to rebind to this service!
    }

    /**
     * The builder is shared by the foreground notification and the progress updates, so both use
     * the same channel and look.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveCurrentCache, and always from the current cache, whatever
     * filename is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Matches each FileDownloader broadcast to this service either by the cache file name stamped
     * into the request or by its uri being present in the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra(
                    "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the same cache file was current.
            boolean forCurrentCache = (filename != null && filename.equals(currentFileName));
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (forCurrentCache || currentCache.contains(uri))) {
                    String path = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH");
                    currentCache.setStatus(uri,
                            CacheItem.CacheStatus.DOWNLOADING);
                    // The uri is also marked pending here, so a download started outside
                    // startDownload is still tracked when it ends.
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a plain if rather than else-if, but the actions are distinct, so only one
            // branch runs for each broadcast.
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Update the cache to show the file as downloaded.
                String from_uri = intent.getStringExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {

                    if (forCurrentCache || currentCache.contains(from_uri)) {
                        String toPath =
                                intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH");
                        // Each of these updates fires cacheStatusListener, so the cache is marked
                        // as changed before the save check below.
                        currentCache.setDownloaded(from_uri, true);

                        currentCache.setStatus(from_uri,
                                CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore.
                                }
                            }
                        }
                        // Worked out before the uri is removed from pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        boolean cleanup = (forCurrentCache || isPendingDownload(from_uri));
                        // May be called asynchronously, since the current cache that
                        // we are seeing may have changed in the meantime.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, toPath);

                        // Only downloads counted by showForegroundNotification, or those of the
                        // current file, lower the count. At zero, the cache is saved and the
                        // foreground state is dropped.
                        if (cleanup) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Also runs after the block above when the uri is in the current cache, so
                    // that case updates both caches.
                    if (!forCurrentCache) {

                        // The download belongs to another cache than the current
                        // one, so let the AudioCacheUpdater record it there.

                        String to_path = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                from_uri != null && from_uri.length() > 0 &&
                                to_path != null && to_path.length() > 0) {

                            Intent updateIntent = new Intent(
                                    "com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Copy the extras we received into the service.
                            if (intent != null) {
                                // The received extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied into the updater request.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Overwrite the extras with important information.
                            updateIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.KEY", from_uri);
                            updateIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.PATH", to_path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only the notification, never the cache. Both byte counts
                // default to 0 when missing.
                String uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (forCurrentCache || currentCache.contains(uri))) {
                    long currentProgress = intent.getLongExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra(
                            "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH");

                    // Show only the file name of the target path.
                    if (path == null) path = "";
                    // Keeps the text after the last '/' or, failing that, the last '\'. For
                    // example, "/data/files/talk.mp3" shows as "talk.mp3", and a path with no
                    // separator is shown whole.
                    int slashPos = path.lastIndexOf('/');
                    if (slashPos < 0) slashPos = path.lastIndexOf('\\');
                    if (slashPos >= 0) path = path.substring(slashPos + 1);
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)maxProgress, (int)currentProgress, false)
                            .build();
                    // Using the same id as startForeground replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || currentCache.contains(uri))) {
                    // The status change marks the cache as changed, so the save at a zero count
                    // below includes it.
                    currentCache.setStatus(uri,
                            CacheItem.CacheStatus.CANCELLED);

                    // Only downloads that were counted lower activeDownloads, which keeps it in
                    // step with showForegroundNotification.
                    if (forCurrentCache || isPendingDownload(uri)) {
                        // May be called asynchronously, since the current cache
                        // that we are seeing may have changed in the meantime.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (forCurrentCache || currentCache.contains(uri))) {
                    currentCache.setStatus(uri,
                            CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.ERROR_MESSAGE");
                    // With a message, the error is sent with ERROR_MESSAGE and no FILE extra.
                    // Without one, broadcastError sends an empty FILE.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text goes in ERROR_MESSAGE, as in broadcastErrorMessage.
                        errorIntent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.ERROR_MESSAGE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    if (forCurrentCache || isPendingDownload(uri)) {

                        // May be called asynchronously, since the current cache
                        // that we are seeing may have changed in the meantime.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes, matched only by the KEY uri, because the cache they
     * change is not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from_uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {

                    String to_path = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.PATH");

                    if (intent.getBooleanExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore.
                            }
                        }
                    }
                    // Being pending decides only whether this download lowers activeDownloads.
                    // DOWNLOADED is broadcast in both branches.
                    boolean cleanup = isPendingDownload(from_uri);
                    // May be called asynchronously, since the current cache that
                    // we are seeing may have changed in the meantime.
                    if (cleanup) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from_uri, to_path);
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String from_uri = intent.getStringExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {

                    // Cancelled or failed updater runs send no broadcast. They only release the
                    // pending uri and its share of the count.
                    if (isPendingDownload(from_uri)) {

                        // May be called asynchronously, since the current cache that
                        // we are seeing may have changed in the meantime.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String from_uri = intent.getStringExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.KEY");
                if (from_uri != null && from_uri.length() > 0) {

                    if (isPendingDownload(from_uri)) {

                        // May be called asynchronously, since the current cache that
                        // we are seeing may have changed in the meantime.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Strictly greater: at start both times are 0, so nothing counts as unsaved until the first
     * status change or load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use and filled with uris. ArraySet keeps a small set compact.
     */
    private void addPendingDownload(String from_uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from_uri);
    }

    /* package */ boolean isPendingDownload(String from_uri) {
        return pendingDownloads != null && from_uri != null &&
                pendingDownloads.contains(from_uri);
    }

    // Cache manager interface, delegating to the current cache.

    @Override
    public CacheItem getCacheItem(String key) {

        // With no current cache, callers get CacheItem.empty() rather than null.
        if (currentCache != null) return currentCache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {

        if (currentCache != null) return currentCache.contains(key);
        return false;
    }

    @Override
    public boolean isInCache(String key) {

        if (currentCache != null) return currentCache.isCached(key);
        return false;
    }

    @Override
    public String getItemFilePath(String key) {

        if (currentCache != null) return currentCache.getPath(key);
        return "";
    }

    @Override
    public String getItemFileName(String key) {

        if (currentCache != null) return currentCache.getFileName(key);
        return "";
    }

    /**
     * Starts a download without overwrite or autoplay, through the same path as the DOWNLOAD
     * action.
     */
    public boolean downloadItem(final String from_uri) {
        return startDownload(from_uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached on disk, or now handed to
     * FileDownloader. Returns false when there is no cache or uri, or no network.
     */
    public boolean startDownload(
            final String from_uri,
            boolean overwrite,
            boolean doAutoplay,
            PendingIntent autoplayIntent) {

        // Duplicate requests return true before any other check, even when currentCache is null.
        if (isPendingDownload(from_uri)) {
            // Already scheduled for download.
            return true;
        }

        if (currentCache != null && from_uri != null && from_uri.length() > 0) {

            boolean alreadyExists = false;
            // A cached item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && currentCache.isCached(from_uri)) {
                String path = currentCache.getPath(
                        from_uri);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setStatus(from_uri,
                            CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(from_uri, path);
                    alreadyExists = true;
                }
            }

            boolean result = false;

            if (alreadyExists) {

                result = true;

            } else if (NetworkUtils.isAvailable()) {
                result = true;

                currentCache.setStatus(from_uri, CacheItem.CacheStatus.QUEUED);

                // Create cache directory if necessary.
                File newDir = new File(currentCache.getDirectory());
                // The result of mkdirs is ignored; an existing directory is fine.
                newDir.mkdirs();

                // Assign the target file path to this item.
                String filepath = currentCache.buildPath(from_uri);
                currentCache.setPath(from_uri, filepath);

                // Create and schedule the download task for this file.
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", from_uri);
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH", currentCache.getPath(from_uri));
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY", doAutoplay);
                // Tags the download with the current file, which is how FileDownloaderReceiver
                // routes the result after a switch to another cache.
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.OVERWRITE", false);// Perform the check ourselves.

                // Don't allow a download of HTML files.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.evtalia.kajianceramahtausiah.ustOemarmita.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                // The notification is shown and activeDownloads incremented only for a download
                // handed to FileDownloader, whose end brings the count down again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Called before startService, so the count is already raised when any outcome
                // broadcast arrives.
                showForegroundNotification(notification);

                startService(intent);

                // Mark this item as being downloaded.
                addPendingDownload(from_uri);
            }

            return result;
        }

        return false;
    }

    /**
     * Returns true when a delete was started or a missing file was reset. It returns false for
     * uncached items.
     */
    public boolean deleteItem(final String from_uri) {

        // Uncached items and null or empty uris return false without any change.
        boolean result = false;

        if (currentCache != null && from_uri != null && from_uri.length() > 0) {

            if (currentCache.isCached(from_uri)) {
                result = true;

                final String path = currentCache.getPath(
                        from_uri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    // An existing file is deleted by FileDeleteTask. On success the item is reset
                    // and DELETED is broadcast; on failure an error message is sent.
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean result) {
                                if (result) {
                                    currentCache.setDownloaded(from_uri, false);
                                    currentCache.setStatus(from_uri,
                                            CacheItem.CacheStatus.READY);
                                    broadcastDeleted(from_uri, path);
                                } else {
                                    broadcastErrorMessage(from_uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        String[] params = new String[]{path};
                        task.execute(params);
                    } else {
                        currentCache.setDownloaded(from_uri, false);
                        currentCache.setStatus(from_uri,
                                CacheItem.CacheStatus.READY);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The resulting FileDownloader
     * CANCELLED broadcast then updates the status and the counts.
     */
    public void cancelDownload(String uri) {

        if (currentCache  == null ||
                uri == null || uri.length() <= 0) return;
        CacheItem.CacheStatus status = currentCache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.evtalia.kajianceramahtausiah.ustOemarmita.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", uri);
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TIMESTAMP",
                    System.currentTimeMillis());
            // The file name lets FileDownloaderReceiver match the cancellation even if the current
            // file changes before it arrives.
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    public String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        return "";
    }

    /**
     * filename must not be null, because length() is called on it. An empty name or one flagged
     * not found starts nothing.
     */
    public void scheduleMergeAndDelete(String filename) {

        boolean doBuild = false;
        if (filename.length() > 0) {

            if (filename.length() <= 0) {
                doBuild = true;
            } else {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                // If the preferences cannot be read, the load is requested anyway.
                if (prefs != null) {
                    doBuild = !prefs.getBoolean("notfound_" + filename, false);
                } else doBuild = true;
            }
        }

        // The current file is excluded; the LOADED handler would skip it as well.
        if (doBuild && !filename.equals(currentFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
            // The flag makes AudioCacheLoaderReceiver merge the current cache into this file's
            // cache and delete the file.
            intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public void setCurrentFile(String filename) {

        // An empty name is ignored, and so is the name of the file already current.
        if (filename.length() > 0) {
            if (currentCache != null) {

                if (filename.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // With no file chosen yet, the in-memory cache is merged into the first file's
                    // cache, so items added before then are kept.
                    switchToCache(filename, true);
                    return;
                }

                // Keep the old cache registered and save it before
                // switching to the new one.
                AudioCacheService.registerCache(
                        currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Also reached when currentCache is null after onDestroy; the switch then happens
            // without a save.
            switchToCache(filename, false);
        }
    }

    /* package */ void broadcastDownloaded(String from_uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", from_uri);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file already exists and no download is needed.
     */
    private void broadcastAlreadyInCache(String from_uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", from_uri);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastDeleted(String from_uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FROM_URI", from_uri);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.evtalia.kajianceramahtausiah.ustOemarmita.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.kajianceramahtausiah.ustOemarmita.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
