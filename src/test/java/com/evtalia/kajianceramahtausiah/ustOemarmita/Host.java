package com.evtalia.kajianceramahtausiah.ustOemarmita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: one instance of each service, created on its first
 * start and handed each intent started for it; AudioCacheService is there to bind.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    ActivityController<AudioplayerActivity> activityController;

    static final String P = "com.evtalia.kajianceramahtausiah.ustOemarmita.";

    Host() {
        // The app's statics outlive a test in Robolectric's sandbox; a device starts them anew.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Robolectric lists the bind intent too; every start of AudioCacheService has an action.
        if (type == AudioCacheService.class && intent.getAction() == null) return;
        Service service = services.get(type);
        if (service == null) {
            services.put(type, service = Robolectric.buildService(type, intent).create().get());
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Hands each started service its intent and runs the main looper until the condition holds;
     * false after the timeout. The services' own worker threads run by themselves.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next;
                while ((next = shadowApp.getNextStartedService()) != null) {
                    deliver(next);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (condition.getAsBoolean()) return true;
                Thread.sleep(10);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /** Records the local broadcasts with these actions, in order. */
    List<Intent> record(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Saves the lectures' playlist, expanded against the given host, as the app's playlist file. */
    void savePlaylist(String link) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("lectures", "Recorded lectures");
        expander.link = link;
        Resources res = app.getResources();
        Playlist playlist = expander.expand(res.getStringArray(R.array.lecture_files),
                res.getStringArray(R.array.lecture_titles), res.getStringArray(R.array.lecture_descriptions),
                res.getStringArray(R.array.lecture_track_types)).build();
        new Playlist.PlaylistFile(playlist).write(app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    /** Starts the app on a playlist saved for the given host and waits for its grid, laid out. */
    AudioplayerActivity startApp(String link) throws IOException {
        savePlaylist(link);
        activityController = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = activityController.get();
        RecyclerView grid = activity.findViewById(R.id.grid);
        if (!runUntil(() -> grid.getAdapter().getItemCount() == 4, 5000)) throw new AssertionError("no lectures");
        layout(grid);
        return activity;
    }

    static void layout(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
    }

    /** The grid's cell of the lecture at this position, bound anew. */
    static View cell(AudioplayerActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        layout(grid);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    static String status(AudioplayerActivity activity, int position) {
        return ((TextView) cell(activity, position).findViewById(R.id.status)).getText().toString();
    }

    /** Runs until nothing more is started. */
    void settle() {
        runUntil(() -> false, 300);
    }
}
