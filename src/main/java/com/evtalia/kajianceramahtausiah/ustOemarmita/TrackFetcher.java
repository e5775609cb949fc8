/*
 * Fetches a lecture's ID3v1 tag on a thread of its own and parses artist, album, year and genre
 * from it. run() reads the cached file when cachedPath names a regular file, else makes a ranged
 * HTTP request, then hands the bytes to parse(); listener calls arrive on this thread. The
 * volatile cancelled flag, set from any thread, also ends an HTTP read early.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a lecture's ID3v1 tag (its last 128 bytes) off the main thread: from the cached file when
 * there is one, else over HTTP. A failure reports onError with -1 (HTTP error) or -3 (no
 * connection), then a failed result. Nothing is reported after cancel().
 */
public class TrackFetcher extends Thread {
    public interface ResultListener {
        void onResult(TrackResult result);
        void onError(String message, int code);
    }

    private static final int TAG_SIZE = 128;
    /**
     * Indexed by the tag's last byte; a genre number past the table's end gives an empty string.
     */
    private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,"
            + "Hip-Hop,Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,"
            + "Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,"
            + "Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,Noise,"
            + "AlternRock,Bass,Soul,Punk,Space,Meditative,Instrumental Pop,Instrumental Rock,Ethnic,"
            + "Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk,Eurodance,Dream,Southern Rock,"
            + "Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle,Native American,Cabaret,"
            + "New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,Acid Punk,Acid Jazz,Polka,"
            + "Retro,Musical,Rock & Roll,Hard Rock").split(",");

    private final String location;
    private final String cachedPath;
    private final ResultListener listener;
    private volatile boolean cancelled;

    public TrackFetcher(String location, String cachedPath, ResultListener listener) {
        this.location = location;
        this.cachedPath = cachedPath;
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        byte[] last;
        try {
            last = cachedPath != null && new File(cachedPath).isFile() ? readFile() : readHttp();
        } catch (HttpError e) {
            // HttpError is an IOException, so this clause must stay before the next; every other
            // IOException, local file errors included, gets -3.
            fail(e.getMessage(), -1);
            return;
        } catch (IOException e) {
            fail(String.valueOf(e.getMessage()), -3);
            return;
        }
        // hasData is false only for an empty read, such as a zero-length cached file; parse()
        // gives null details for fewer than 128 bytes or a missing TAG marker.
        if (!cancelled) listener.onResult(new TrackResult(false, last.length > 0, parse(last)));
    }

    private void fail(String message, int code) {
        if (cancelled) return;
        listener.onError(message, code);
        // An error is always followed by a failed result without data, so a listener can finish
        // its work in onResult alone.
        listener.onResult(new TrackResult(true, false, null));
    }

    private byte[] readFile() throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(cachedPath, "r")) {
            // A file shorter than 128 bytes is read whole: a 100-byte file gives a 100-byte array
            // read from offset 0.
            byte[] last = new byte[(int) Math.min(TAG_SIZE, file.length())];
            file.seek(file.length() - last.length);
            file.readFully(last);
            return last;
        }
    }

    /** Asks for the last 128 bytes; a host that sends the whole file is read to its end. */
    private byte[] readHttp() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // A suffix range asks for the last 128 bytes; a server that ignores it sends the whole
            // body, which the loop below reduces.
            connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new HttpError("HTTP " + code + ": " + location);
            // When the 256-byte window fills, its upper half moves down, so the latest 128 bytes
            // are kept. For a 300-byte body the first fill shifts bytes 128–255 down, 44 more
            // follow, and the copy takes window 44–171, the body's bytes 172–299.
            byte[] window = new byte[TAG_SIZE * 2];
            int size = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int n; !cancelled && (n = in.read(window, size, window.length - size)) > 0; ) {
                    size += n;
                    if (size == window.length) {
                        System.arraycopy(window, TAG_SIZE, window, 0, TAG_SIZE);
                        size = TAG_SIZE;
                    }
                }
            }
            return Arrays.copyOfRange(window, Math.max(0, size - TAG_SIZE), size);
        } finally {
            connection.disconnect();
        }
    }

    private static TrackDetails parse(byte[] tag) {
        // Anything but 128 bytes starting with TAG is no tag; the title at offset 3 and the
        // comment at 97 are not read.
        if (tag.length != TAG_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') return null;
        TrackDetails details = new TrackDetails();
        details.artist = text(tag, 33, 30);
        details.album = text(tag, 63, 30);
        details.year = text(tag, 93, 4);
        // Masking turns the signed byte into 0–255, so -1 reads as 255 and misses the table.
        int genre = tag[127] & 0xff;
        details.genre = genre < GENRES.length ? GENRES[genre] : "";
        return details;
    }

    private static String text(byte[] tag, int offset, int length) {
        // A field ends at its first zero byte or its fixed length; ISO-8859-1 gives one char per
        // byte and trim() drops padding spaces.
        int end = offset;
        while (end < offset + length && tag[end] != 0) end++;
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    private static class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }
}
