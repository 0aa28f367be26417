// Stand-in for the internet radio stations the app plays: a local HTTP server that serves a short
// generated audio file as a live stream and as a remote file, a playlist of its two streams, and
// the stations' status page /7.html.
package stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Serves, at the base URL given to main (default http://localhost:8765, the app's setting
 * station_server): /live... a live stream, /files/NAME.wav a remote file (both a second of a
 * 440 Hz tone as audio/x-wav), /stations.pls and /stations.m3u listing the streams /live/1 and
 * /live/2, and /7.html the status page "current,status,peak,max,unique,bitrate,song"; anything
 * else is 404. Port 0 takes a free port; base then holds the one taken.
 */
public class StationServer implements HttpHandler {
    private static final String STATUS_PAGE =
            "<html><body>3,1,12,100,5,128,Station Server - Test Tone</body></html>";
    private static final byte[] WAV = tone(8000, 440);

    public final String base;
    private final HttpServer server;

    public StationServer(String base) throws IOException {
        URL url = new URL(base);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this);
        this.base = url.getProtocol() + "://" + url.getHost() + ":" + server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/live") || (path.startsWith("/files/") && path.endsWith(".wav"))) {
            send(exchange, 200, "audio/x-wav", WAV);
        } else if (path.equals("/stations.pls")) {
            send(exchange, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + base + "/live/1\nTitle1=Live 1\nLength1=-1\n"
                    + "File2=" + base + "/live/2\nTitle2=Live 2\nLength2=-1\nVersion=2\n"));
        } else if (path.equals("/stations.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Live 1\n" + base
                    + "/live/1\n#EXTINF:-1,Live 2\n" + base + "/live/2\n"));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", text(STATUS_PAGE));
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

    /** One second of a sine tone as a WAV file: mono, 16-bit PCM at the given rate. */
    private static byte[] tone(int rate, int hertz) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        int dataSize = rate * 2;
        wav.writeBytes(text("RIFF"));
        le(wav, 36 + dataSize, 4);
        wav.writeBytes(text("WAVEfmt "));
        le(wav, 16, 4);
        le(wav, 1, 2); // PCM
        le(wav, 1, 2); // mono
        le(wav, rate, 4);
        le(wav, rate * 2, 4); // bytes per second
        le(wav, 2, 2); // bytes per frame
        le(wav, 16, 2); // bits per sample
        wav.writeBytes(text("data"));
        le(wav, dataSize, 4);
        for (int i = 0; i < rate; i++) {
            le(wav, (int) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000), 2);
        }
        return wav.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(args.length > 0 ? args[0] : "http://localhost:8765");
        server.start();
        System.out.println("Station server at " + server.base);
    }
}
