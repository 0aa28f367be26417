// Stand-in for the internet radio stations the app plays: a local HTTP server that serves a
// generated tone as a live stream and as a remote file, a playlist of its two streams, and the
// stations' status page /7.html with the figures of what it serves.
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves, at the base URL given to main (default http://localhost:8765, the app's setting
 * station_server): /live... a live stream (a 440 Hz tone sent over and over until the listener
 * hangs up), /files/NAME.wav a remote file (a second of that tone), both audio/x-wav,
 * /stations.pls and /stations.m3u listing the streams /live/1 and /live/2, and /7.html the status
 * page "current,status,peak,max,unique,bitrate,song"; anything else is 404. Each request is served
 * on its own thread. Port 0 takes a free port; base then holds the one taken.
 */
public class StationServer implements HttpHandler {
    private static final int RATE = 8000, CHANNELS = 1, BITS = 16;
    /** The stated capacity, in listeners. */
    private static final int MAX_LISTENERS = 100;
    /** The name of what the streams send. */
    private static final String SONG = "Station Server - Test Tone";
    private static final byte[] SECOND = tone(440);
    private static final byte[] WAV = wav(SECOND);

    public final String base;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** Live streams being sent now, the most at once, and the addresses that asked for one. */
    private final AtomicInteger listeners = new AtomicInteger(), peak = new AtomicInteger();
    private final Set<InetAddress> uniqueListeners = ConcurrentHashMap.newKeySet();

    public StationServer(String base) throws IOException {
        URL url = new URL(base);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this);
        server.setExecutor(threads);
        this.base = url.getProtocol() + "://" + url.getHost() + ":" + server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/live")) {
            stream(exchange);
        } else if (path.startsWith("/files/") && path.endsWith(".wav")) {
            send(exchange, 200, "audio/x-wav", WAV);
        } else if (path.equals("/stations.pls")) {
            send(exchange, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + base + "/live/1\nTitle1=Live 1\nLength1=-1\n"
                    + "File2=" + base + "/live/2\nTitle2=Live 2\nLength2=-1\nVersion=2\n"));
        } else if (path.equals("/stations.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Live 1\n" + base
                    + "/live/1\n#EXTINF:-1,Live 2\n" + base + "/live/2\n"));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", text(String.format(
                    "<html><body>%d,1,%d,%d,%d,%d,%s</body></html>", listeners.get(), peak.get(),
                    MAX_LISTENERS, uniqueListeners.size(), RATE * CHANNELS * BITS / 1000, SONG)));
        } else {
            send(exchange, 404, "text/plain", text("Not found"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends the tone, a tenth of a second each tenth, until the listener hangs up. */
    private void stream(HttpExchange exchange) throws IOException {
        uniqueListeners.add(exchange.getRemoteAddress().getAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // A stream's length is unknown: its header gives the most it can.
            out.write(header(0xFFFFFFFFL));
            for (int at = 0; ; at = (at + SECOND.length / 10) % SECOND.length) {
                out.write(SECOND, at, SECOND.length / 10);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server stops.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** One second of a sine tone: mono, 16-bit PCM samples. */
    private static byte[] tone(int hertz) {
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < RATE; i++) {
            le(samples, (int) (Math.sin(2 * Math.PI * hertz * i / RATE) * 8000), 2);
        }
        return samples.toByteArray();
    }

    private static byte[] wav(byte[] samples) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes(header(samples.length));
        wav.writeBytes(samples);
        return wav.toByteArray();
    }

    /** A WAV header for this many bytes of the tone's samples. */
    private static byte[] header(long dataSize) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes(text("RIFF"));
        le(wav, Math.min(36 + dataSize, 0xFFFFFFFFL), 4);
        wav.writeBytes(text("WAVEfmt "));
        le(wav, 16, 4);
        le(wav, 1, 2); // PCM
        le(wav, CHANNELS, 2);
        le(wav, RATE, 4);
        le(wav, RATE * CHANNELS * BITS / 8, 4); // bytes per second
        le(wav, CHANNELS * BITS / 8, 2); // bytes per frame
        le(wav, BITS, 2);
        wav.writeBytes(text("data"));
        le(wav, dataSize, 4);
        return wav.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(args.length > 0 ? args[0] : "http://localhost:8765");
        server.start();
        System.out.println("Station server at " + server.base);
    }
}
