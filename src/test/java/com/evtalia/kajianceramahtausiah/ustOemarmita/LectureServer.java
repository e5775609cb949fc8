/*
 * Serves the lecture files over HTTP on a loopback port, with a few names that give special
 * replies. page.mp3 returns HTML of unannounced length, empty.mp3 a 200 with no body, and any name
 * under slow/ a stream of zero bytes. Other names return the matching regular file under
 * stubs/lectures, or a 404 when there is none. The handler runs on the server's threads, so
 * releaseSlow is volatile; close() sets it before stopping the server.
 */
package com.evtalia.kajianceramahtausiah.ustOemarmita;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The tests' lectures host: the stand-in's files from stubs/lectures, an empty reply, a page served
 * as text/html,
 * and under slow/ lectures that stream until the test lets them end.
 */
final class LectureServer implements AutoCloseable {
    final HttpServer server;
    volatile boolean releaseSlow;

    LectureServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash maps "/lecture1.mp3" to stubs/lectures/lecture1.mp3; the
            // bare root gives an empty name, which resolves to the directory itself and so falls
            // through to the 404.
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = Paths.get("stubs/lectures", name);
            try (OutputStream out = exchange.getResponseBody()) {
                if (name.equals("page.mp3")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                    // A length of 0 makes the body chunked, so its size is never announced.
                    exchange.sendResponseHeaders(200, 0);
                    out.write("<html>not a lecture</html>".getBytes());
                } else if (name.equals("empty.mp3")) {
                    // A length of -1 means no body at all, giving a successful but empty reply.
                    exchange.sendResponseHeaders(200, -1);
                } else if (name.startsWith("slow/")) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 0);
                    // At most 500 one-kilobyte chunks, one every 20 ms, so a slow reply lasts
                    // about ten seconds unless releaseSlow ends it sooner.
                    for (int i = 0; i < 500 && !releaseSlow; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else if (Files.isRegularFile(file)) {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, Files.size(file));
                    out.write(Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Set first so any slow reply still streaming leaves its loop.
        releaseSlow = true;
        server.stop(0);
    }
}
