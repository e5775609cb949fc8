/*
 * Holds a playlist of lectures with two ways to produce one: PlaylistFile saves it to and restores
 * it from an app-private file, and PlaylistExpander assembles its tracks from parallel string
 * arrays. A restore needs open() then read() on the same PlaylistFile, since open() checks the
 * header and creates the stream read() consumes. Both helpers keep volatile state so another
 * thread can watch progress or cancel.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of lectures, with the file that stores it and the expander that builds it.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String link;
    public String author;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist saved with its save time in the app's private files. open() reads the save time,
     * read() the playlist; a cancel stops the read between tracks.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written first by write() and checked by open(); a file whose first int differs is
         * refused.
         */
        private static final int MAGIC = 0x504c5331;

        /**
         * Public and volatile so another thread can set CANCELLED; close() keeps that value.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long timestampMillis;
        private final Playlist playlist;
        private DataInputStream in;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == PlaylistFileState.PENDING; }
        public boolean isRunning() { return state == PlaylistFileState.RUNNING; }
        public boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }
        public boolean hasFailed() { return state == PlaylistFileState.FAILED; }

        /** Throws FileNotFoundException for a missing file, IOException for one it can't read. */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = PlaylistFileState.RUNNING;
            in = new DataInputStream(context.openFileInput(filename));
            try {
                if (in.readInt() != MAGIC) throw new IOException("Not a playlist file: " + filename);
                timestampMillis = in.readLong();
            } catch (IOException e) {
                close(PlaylistFileState.FAILED);
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Strings come back in write()'s order: id, title, description, link, author,
                // image; nulls were saved as empty strings, so they return as "".
                Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.description = in.readUTF();
                result.link = in.readUTF();
                result.author = in.readUTF();
                result.image = in.readUTF();
                // The saved count bounds the loop; a cancel stops it between tracks and the rest
                // of the file is left unread.
                for (int i = in.readInt(); i > 0 && !isCancelled(); i--) {
                    result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                close(PlaylistFileState.DONE);
                // A cancelled read still closes the stream but returns null, not the partial
                // playlist.
                return isCancelled() ? null : result;
            } catch (IOException e) {
                close(PlaylistFileState.FAILED);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // Layout: marker, save time, six playlist strings, track count, then location,
                // title, description and type per track; read() must follow this order.
                out.writeInt(MAGIC);
                out.writeLong(System.currentTimeMillis());
                for (String s : new String[]{playlist.id, playlist.title, playlist.description,
                        playlist.link, playlist.author, playlist.image}) {
                    // writeUTF cannot take null, hence the empty strings; a string over 65535
                    // encoded bytes throws, ending in FAILED.
                    out.writeUTF(s == null ? "" : s);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    for (String s : new String[]{item.location, item.title, item.description, item.type}) {
                        out.writeUTF(s == null ? "" : s);
                    }
                }
                state = PlaylistFileState.DONE;
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        private void close(PlaylistFileState end) {
            // A CANCELLED state set from another thread wins over the end state; the stream is
            // closed either way and a close error is dropped.
            if (!isCancelled()) state = end;
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds a playlist's tracks from the four string arrays. Each file is resolved against the
     * playlist's link, the lectures' host.
     */
    public static class PlaylistExpander {
        public String description;
        public String link;
        public String author;
        public String image;
        private final Playlist playlist;
        /**
         * started is set by expand(), running only while it loops, cancelled by cancel(); volatile
         * so other threads see them.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public boolean isPending() { return !started && !cancelled; }
        public boolean isRunning() { return running; }
        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = running = true;
            // link is read once here, so it must be set before expand(); a null link leaves file
            // names as given.
            String base = link == null ? "" : link;
            // titles must be at least as long as files; shorter descriptions or types give "".
            // With link "base/", files {"a.mp3", "b.mp3"} and descriptions {"d"}, the tracks are
            // base/a.mp3 with "d" and base/b.mp3 with "".
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(base + files[i], titles[i],
                        i < descriptions.length ? descriptions[i] : "",
                        i < trackTypes.length ? trackTypes[i] : ""));
            }
            running = false;
            return this;
        }

        /** Returns null when cancelled. */
        public Playlist build() {
            // A cancel after expand() discards its tracks; otherwise the expander's public fields
            // are copied onto the playlist here.
            if (cancelled) return null;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.image = image;
            return playlist;
        }
    }
}
