/*
 * The main screen, which ties the playlist, the cache service and the player together. onCreate
 * registers for local broadcasts, starts and binds the cache service, and asks for the saved
 * playlist. When no playlist is saved, it builds the base playlist from resources and asks for it
 * to be expanded and saved. The grid is filled only once both the playlist and the bound service
 * are present, since either can arrive first. Progress and cache events refresh the grid. Taps
 * download, cancel, play or delete a lecture, or open the track-info dialogs.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player screen and the app's start: the lectures in a grid, each with its cache state. A tap
 * downloads a lecture, cancels its download or plays it; its buttons show its track info and
 * delete its download.
 */
@SuppressWarnings("deprecation")
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * One file name serves both loading and saving the playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist.dat";
    static final String PREF_AUTOPLAY = "autoplay";
    private static final String PREFIX = "com.evtalia.kajianceramahtausiah.ustOemarmita.";

    /**
     * trackInfoText reads these fields to fill the track info string; each is empty until set.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoYear = "";
    String infoComment = "";
    String infoLocation = "";
    String infoDescription = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;
    String lastErrorMessage;

    /**
     * Null until the binding connects and again after a disconnect.
     */
    AudioCacheService cacheService;
    /**
     * Empty until showPlaylist runs, so the grid starts with no rows.
     */
    private List<AudioItem> lectures = Collections.emptyList();
    private final LectureAdapter adapter = new LectureAdapter();
    private TrackFetcher trackFetcher;
    /**
     * Holds dialog 2 once it is created, so updateTrackInfo can change its message.
     */
    private AlertDialog trackInfoDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's binder is an AudioCacheBinder that returns the service. The binding
            // and the playlist load can finish in either order, so both call showPlaylist.
            cacheService = ((AudioCacheBinder<AudioCacheService>) binder).getService();
            showPlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to the base playlist taken from the resources.
                expandBasePlaylist();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                showPlaylist();
            } else if ((PREFIX + "FileDownloader.broadcast.PROGRESS").equals(action)) {
                long total = intent.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0);
                long done = intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0);
                // The percentage is computed in long arithmetic, multiplying before dividing:
                // 5,000,000 of 20,000,000 bytes gives 25. A total of 0 or less, as when the server
                // sends no length, skips the update but still refreshes the grid.
                if (cacheService != null && total > 0) {
                    cacheService.setItemProgress(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                            (int) (done * 100 / total));
                }
                refreshDisplay();
            } else {
                // Every other registered action, meaning the cache events, refreshes the grid;
                // only ERROR with a non-empty message also shows a toast.
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if ((PREFIX + "AudioCache.broadcast.ERROR").equals(action)
                        && message != null && message.length() > 0) {
                    Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
                }
                refreshDisplay();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.min_columns)));
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // One action per cache event; the receiver's last branch handles them all.
        for (String event : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // The replies add the DEFAULT category, and a filter must list every category of an intent
        // to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The service is started as well as bound, so it keeps running after the activity unbinds.
        startService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The answer comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
        // above.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    /** An unsaved change of the cache index, such as a delete, is saved when the user leaves. */
    @Override
    protected void onStop() {
        Intent intent = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        startService(intent);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops any running tag read, then releases the receiver and the binding made in onCreate.
        stopTrackInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: the base playlist from the resources is expanded and saved. */
    private void expandBasePlaylist() {
        Playlist base = new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title));
        base.description = getString(R.string.playlist_description);
        base.link = getString(R.string.playlist_link);
        base.author = getString(R.string.playlist_author);
        base.image = getString(R.string.playlist_image);
        PlaylistManager.setCurrentPlaylist(base);
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.lecture_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.lecture_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.lecture_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.lecture_track_types);
        // Once the expanded playlist is saved, later starts load it from PLAYLIST_FILENAME and
        // skip this path.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    /** Shows the current playlist once it and the cache are there; the cache file follows it. */
    private void showPlaylist() {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Returns early until the playlist has tracks and the service is bound; whichever of the
        // two arrives last calls this again.
        if (playlist == null || playlist.tracks.isEmpty() || cacheService == null) return;
        // The cache file name is the playlist id plus .cache, so the id kajian gives kajian.cache;
        // the autoplay path below looks up the same name.
        cacheService.setCurrentFile(playlist.id + ".cache");
        lectures = playlist.tracks;
        refreshDisplay();
    }

    void refreshDisplay() {
        adapter.notifyDataSetChanged();
    }

    private Intent playIntent(String uri, String path) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
        return intent;
    }

    /** Plays a downloaded lecture, cancels a running download, or asks for the download. */
    void onLectureTapped(AudioItem item) {
        String uri = item.location;
        // A downloaded lecture plays no matter what its status says, because isInCache is checked
        // first.
        CacheItem.CacheStatus status = cacheService.getCacheItem(uri).status;
        if (cacheService.isInCache(uri)) {
            startService(playIntent(uri, cacheService.getItemFilePath(uri)));
        } else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            // A queued or running download is cancelled instead of starting another.
            cacheService.cancelDownload(uri);
        } else {
            Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
            intent.putExtra(PREFIX + "extra.FROM_URI", uri);
            // With autoplay on, the target path is built now from the address, so the pending
            // intent can play the file once it is downloaded.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_AUTOPLAY, false)) {
                String path = AudioCacheService.getCache(PlaylistManager.getCurrentPlaylist().id + ".cache").buildPath(uri);
                intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
                // The request code is the address's hash so each lecture has its own pending
                // intent; FLAG_UPDATE_CURRENT puts the new extras into an existing one.
                intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(this, uri.hashCode(),
                        playIntent(uri, path), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            startService(intent);
        }
    }

    void onDeleteTapped(AudioItem item) {
        // The service finds the item to delete by its address.
        Intent intent = new Intent(PREFIX + "AudioCache.action.DELETE", null, this, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", item.location);
        startService(intent);
    }

    /** Dialog 3 shows while the lecture's tag is read; its result leads to dialog 2 or a toast. */
    void onTrackInfoTapped(AudioItem item) {
        // Stops an earlier tag read so only one result arrives.
        stopTrackInfoRequest();
        showDialog(3);
        // The local path is passed only when the lecture is downloaded; otherwise it is null.
        String cached = cacheService.isInCache(item.location) ? cacheService.getItemFilePath(item.location) : null;
        // The fetcher is kept so a later tap, the progress dialog's cancel or onDestroy can stop
        // it.
        trackFetcher = new TrackFetcher(item.location, cached, new AudioplayerActivity$16(this, item));
        trackFetcher.start();
    }

    void onTrackResult(AudioItem item, TrackResult result) {
        // Each of the three outcomes, failure, no tag data or details, runs its handler through
        // runOnUiThread, so it works on the main thread whatever thread delivers the result.
        if (result.failed) {
            runOnUiThread(new AudioplayerActivity$19(this));
        } else if (!result.hasData) {
            runOnUiThread(new AudioplayerActivity$18(this, item));
        } else {
            TrackInfoListener listener = new AudioplayerActivity$17(this, item);
            runOnUiThread(() -> listener.onTrackInfo(result.details));
        }
    }

    void stopTrackInfoRequest() {
        if (trackFetcher != null) trackFetcher.cancel();
        trackFetcher = null;
    }

    private String trackInfoText() {
        return getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre, infoYear,
                infoComment, infoLocation, infoDescription);
    }

    void updateTrackInfo() {
        // Does nothing until dialog 2 has been created once.
        if (trackInfoDialog != null) trackInfoDialog.setMessage(trackInfoText());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id once and reuses the dialog after that, so trackInfoDialog
        // keeps that first dialog and updateTrackInfo sets its message.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackInfoDialog.setOnDismissListener(dialog -> showingTrackInfo = false);
            return trackInfoDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog, for example with back, stops the tag read.
            progress.setOnCancelListener(dialog -> stopTrackInfoRequest());
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String statusText(String uri) {
        // Before the service is bound, every row shows an empty status.
        if (cacheService == null) return "";
        CacheItem item = cacheService.getCacheItem(uri);
        // A downloaded lecture shows as downloaded whatever its status.
        if (cacheService.isInCache(uri)) return getString(R.string.status_downloaded);
        switch (item.status) {
            case QUEUED: return getString(R.string.status_queued);
            // The progress is the percentage set from the PROGRESS broadcasts, such as 25.
            case DOWNLOADING: return getString(R.string.status_downloading_progress, item.progress);
            case ERROR: return getString(R.string.status_error);
            // READY, CANCELLED, and DOWNLOADED without the flag all show as not downloaded.
            default: return getString(R.string.status_not_downloaded);
        }
    }

    static class LectureHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final Button info;
        final Button delete;

        LectureHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            status = view.findViewById(R.id.status);
            info = view.findViewById(R.id.info);
            delete = view.findViewById(R.id.delete);
        }
    }

    class LectureAdapter extends RecyclerView.Adapter<LectureHolder> {
        @Override
        public LectureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LectureHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lecture, parent, false));
        }

        @Override
        public void onBindViewHolder(LectureHolder holder, int position) {
            // lectures is replaced only by showPlaylist, which then refreshes the grid, so
            // position stays within its size.
            AudioItem item = lectures.get(position);
            holder.title.setText(item.title);
            holder.status.setText(statusText(item.location));
            // The delete button shows only for downloaded lectures.
            holder.delete.setVisibility(cacheService != null && cacheService.isInCache(item.location)
                    ? View.VISIBLE : View.GONE);
            // The listeners are set on each bind because holders are reused for other lectures.
            holder.itemView.setOnClickListener(v -> onLectureTapped(item));
            holder.info.setOnClickListener(v -> onTrackInfoTapped(item));
            holder.delete.setOnClickListener(v -> onDeleteTapped(item));
        }

        @Override
        public int getItemCount() {
            return lectures.size();
        }
    }
}
