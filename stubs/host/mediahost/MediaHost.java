/*
 * Stand-in for the outside media/stream server that the app's remote tracks, feeds and SHOUTcast
 * statistics come from, for tests and local runs. It is not part of the app.
 *
 * An HTTP server on 127.0.0.1 only, serving the folder stubs/media (or the system property
 * mediahost.dir):
 *   /<file>   the file with its content type and Content-Length, 404 if missing; a .xml feed is a
 *             template in which ${base} becomes this host's own address (http://127.0.0.1:<port>/)
 *   /live     a live stream: the tone LIVE_FILE looped as one endless audio/wav, paced in real time,
 *             until the client goes away or the host closes
 *   /7.html   the SHOUTcast v1 status line of /live: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 *
 * Tests: MediaHost host = MediaHost.start(0); ... host.url("tone.wav") ...; host.close().
 * Beside the app: mvn -q test-compile exec:java -Dexec.mainClass=mediahost.MediaHost
 *   -Dexec.classpathScope=test -Dexec.args=8765
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaHost implements AutoCloseable {
    /** The port the screens' remote entries use on this machine (http://127.0.0.1:8765/...). */
    public static final int DEFAULT_PORT = 8765;
    /** How many live listeners the stream takes at once (SHOUTcast's MAXLISTENERS). */
    public static final int MAX_LISTENERS = 32;
    /** What /live plays, looped; also its SHOUTcast song title. A canonical PCM WAV (44-byte header). */
    public static final String LIVE_FILE = "tone.wav";

    private static final Map<String, String> TYPES = Map.of(
            "wav", "audio/wav", "mp3", "audio/mpeg", "html", "text/html", "xml", "application/rss+xml");

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mediahost");
        t.setDaemon(true);
        return t;
    });
    private final Path dir;
    private int current;
    private int peak;
    /** Client addresses /live has served. */
    private final Set<String> listeners = new HashSet<>();

    private MediaHost(int port) throws IOException {
        dir = Paths.get(System.getProperty("mediahost.dir", "stubs/media")).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** Starts a host on 127.0.0.1:port (0 = any free port). */
    public static MediaHost start(int port) {
        try {
            return new MediaHost(port);
        } catch (IOException e) {
            throw new IllegalStateException("media host cannot listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** Stops listening and ends every connection, live streams included. */
    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
        try {
            threads.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals("live")) {
                live(exchange);
            } else if (path.equals("7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                file(exchange, path);
            }
        }
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = dir.resolve(path).normalize();
        if (path.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", ("Not found: /" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        byte[] body = Files.readAllBytes(file);
        if (ext.equals("xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("${base}", url(""))
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, TYPES.getOrDefault(ext, "application/octet-stream"), body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Streams LIVE_FILE's samples over and over, one tenth of a second at a time. */
    private void live(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(dir.resolve(LIVE_FILE));
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listeners.add(listener);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // the file's header with the RIFF and data sizes set to "unknown" (as large as they go)
            ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
            out.write(wav, 0, 44);
            out.flush();
            int chunk = Math.max(1, byteRate(wav) / 10);
            for (int at = 44; ; at = at + chunk < wav.length ? at + chunk : 44) {
                out.write(wav, at, Math.min(chunk, wav.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away, or the host is closing
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /** The SHOUTcast v1 /7.html line for /live, from the connections served right now. */
    private String status() throws IOException {
        int bitrate = byteRate(Files.readAllBytes(dir.resolve(LIVE_FILE))) * 8 / 1000;
        synchronized (this) {
            return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size()
                    + "," + bitrate + "," + LIVE_FILE + "</body></html>";
        }
    }

    /** Bytes per second of a canonical WAV file (its header's byte-rate field). */
    private static int byteRate(byte[] wav) {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
    }

    /** Runs a host on 127.0.0.1:args[0] (default 8765) until killed. */
    public static void main(String[] args) {
        MediaHost host = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Media host serving " + host.dir + " at " + host.url(""));
    }
}
