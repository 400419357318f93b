/*
 * Stand-in for the app's remote media hosts (podcast feed, audio files and a Shoutcast v1 live
 * stream), which can't be reached here. It serves the files of stubs/media/, loops an audio file
 * at /stream, and answers /7.html from the live connections it has open.
 */
package com.ixlerel.dev6308.app609973.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaServer {
    public static final int BITRATE = 128;
    public static final String STREAM_TITLE = "Test Tone, Live";

    /** When set, /7.html answers this page instead of the Shoutcast status (a server that is not Shoutcast). */
    public volatile String statusPage;

    private final HttpServer server;
    private final File root;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final AtomicInteger unique = new AtomicInteger();

    private MediaServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "media-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on localhost, serving stubs/media/ below the working directory. */
    public static MediaServer start(int port) throws IOException {
        return new MediaServer(port, new File("stubs/media"));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                // The stream status is fixed at 1 and the max listeners at 32 in this stub.
                // Shoutcast reports 0 when no source is connected, and reports its configured
                // limit.
                String body = listeners.get() + ",1," + peak.get() + ",32," + unique.get() + "," + BITRATE + "," + STREAM_TITLE;
                String page = statusPage != null ? statusPage : "<html><body>" + body + "</body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(root, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    // Loops the first audio file until the client hangs up; the connection counts as a listener meanwhile.
    private void stream(HttpExchange exchange) throws IOException {
        File[] audio = root.listFiles((dir, name) -> contentType(name).startsWith("audio/"));
        if (audio != null) java.util.Arrays.sort(audio);
        byte[] data = audio == null || audio.length == 0 ? new byte[0] : Files.readAllBytes(audio[0].toPath());
        int now = listeners.incrementAndGet();
        unique.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(audio == null || audio.length == 0 ? "" : audio[0].getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (data.length > 0) {
                out.write(data);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".xml")) return "application/rss+xml";
        return "application/octet-stream";
    }

    /** Runs the server alone: java ... MediaServer [port] (default 8090), from the project root. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Media server on http://localhost:" + (args.length > 0 ? args[0] : "8090") + "/");
        Thread.currentThread().join();
    }
}
