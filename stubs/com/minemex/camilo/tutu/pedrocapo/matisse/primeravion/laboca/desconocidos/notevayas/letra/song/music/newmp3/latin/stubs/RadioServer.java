/*
 * Runs a small HTTP server on the loopback address that answers each request from a cached pool of
 * daemon threads through one handler, which picks the reply by path: files under the root folder,
 * a playlist, a looping audio stream, a statistics line, 404 otherwise, or 500 for paths marked as
 * failing. start must run before any request is served; it retries the bind every 200 ms for up to
 * 30 seconds. The listener counts and the failing paths are shared between threads and guarded by
 * the server object's lock. stop clears the running flag, so open streams end at their next
 * quarter-second step.
 */
package com.minemex.camilo.tutu.pedrocapo.matisse.primeravion.laboca.desconocidos.notevayas.letra.song.music.newmp3.latin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the internet radio host that the track arrays name (http://127.0.0.1:18606/): a
 * small local HTTP server, JDK only. It serves the audio files of stubs/server under /audio/, the
 * playlist file an expandable entry names (/playlist.m3u), a live stream (/stream: the bytes of
 * remote_song.mp3 over and over, for a bounded time or until the listener leaves) and the
 * stream's statistics page in the Shoutcast v1 form (/7.html), computed from its own listeners.
 * Anything else is 404; failPath makes a path answer 500 so that error paths can be tested.
 * Run it alone with: java ...RadioServer [port]
 */
public class RadioServer {
    public static final int DEFAULT_PORT = 18606;
    private static final int BITRATE = 64;
    private static final int CHUNK = BITRATE * 1000 / 8 / 4;
    private static final long BIND_WAIT_MILLIS = 30000;

    private final int port;
    private final File root;
    private final Set<String> failing = new HashSet<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners;
    private int peakListeners;
    private int maxListeners = 32;
    private long streamMillis = 60000;
    private volatile String songTitle = "Stub Radio - Remote Song";

    public RadioServer() {
        this(DEFAULT_PORT);
    }

    public RadioServer(int port) {
        this(port, new File("stubs/server"));
    }

    public RadioServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        radio.start();
        System.out.println("Stub radio on http://127.0.0.1:" + radio.port + "/");
    }

    /** Waits up to BIND_WAIT_MILLIS for the port while another run still holds it. */
    public synchronized void start() throws IOException {
        long deadline = System.currentTimeMillis() + BIND_WAIT_MILLIS;
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RadioServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        running = true;
        server.start();
    }

    public synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Makes a path answer 500 Internal Server Error until clearFailures. */
    public synchronized void failPath(String path) {
        failing.add(path);
    }

    public synchronized void clearFailures() {
        failing.clear();
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public synchronized void setMaxListeners(int max) {
        maxListeners = max;
    }

    /** How long one /stream connection lasts at most. */
    public synchronized void setStreamMillis(long millis) {
        streamMillis = millis;
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    public synchronized String statistics() {
        return currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean fail;
            synchronized (this) {
                fail = failing.contains(path);
            }
            if (fail) {
                send(exchange, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && isFileName(path.substring(7))
                    && new File(root, path.substring(7)).isFile()) {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(new File(root, path.substring(7)).toPath()));
            } else if (path.equals("/playlist.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", Files.readAllBytes(new File(root, "playlist.m3u").toPath()));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String page = "<html><body>" + statistics() + "</body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isFileName(String name) {
        return name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends the song's bytes over and over at the stream's bitrate while the listener stays. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] song = Files.readAllBytes(new File(root, "remote_song.mp3").toPath());
        long end;
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server Full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            end = System.currentTimeMillis() + streamMillis;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int offset = 0;
            while (running && System.currentTimeMillis() < end) {
                int count = Math.min(CHUNK, song.length - offset);
                out.write(song, offset, count);
                out.flush();
                offset = (offset + count) % song.length;
                Thread.sleep(250);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
