/*
 * Runs the stream, asset and tag lookups directly, with the test itself as their listener, and
 * checks what each one reports. Every listener call is recorded in heard, and the last result and
 * tags are kept for the assertions. A station server on a free port is started before each test
 * and stopped after it. The live lookups read a status page, either from that server or from a
 * bare HTTP server set up with a chosen page. The tag lookups read values placed in Robolectric's
 * shadow retriever, and idling the main looper after execute delivers what was found, or nothing
 * once a task has been cancelled.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stations.StationServer;

/** The track-info lookups as a screen runs them, heard through their listeners. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest implements InfoTask.InfoTaskCallback, MetadataListener {
    /**
     * Listener calls as text, in order, so both which methods were called and their order can be
     * asserted.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Last result and tags heard; metadata stays null when a lookup reports none.
     */
    private MediaResult result;
    private TrackMetadata metadata;
    private StationServer stations;

    @Override
    public void onResult(AudioItem item, MediaResult result) {
        // The item is printed into the entry; the stream lookups here pass none, which gives
        // "result null".
        heard.add("result " + item);
        this.result = result;
    }

    @Override
    public void onError(String html, int resultCode) {
        // Records the address and the code, so tests can tell the failure cases apart by the code.
        heard.add("error " + html + " " + resultCode);
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        heard.add("metadata");
        this.metadata = metadata;
    }

    @Before
    public void startStations() throws Exception {
        // Each lookup runs at execute(); its result reaches the listener when the main looper runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes a free port, and stations.base then holds the one taken.
        stations = new StationServer("http://localhost:0");
        stations.start();
    }

    @After
    public void stopStations() {
        stations.stop();
    }

    /**
     * The AudioItem only supplies the URI the task is given; idling the main looper afterward
     * delivers what the task found.
     */
    private void lookUpLive(String uri) {
        new StreamInfoTask(this).execute(new AudioItem(uri, "Live", null, AudioItem.Source.LIVE).uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStationsStatusPageGivesItsFiguresAndSong() throws Exception {
        HttpURLConnection listener = AppHost.listeners(stations.base);
        lookUpLive(stations.base + "/live/1");
        assertEquals(List.of("result null"), heard);
        assertEquals("Station Server - Test Tone", result.getSongTitle());
        // The order matches the page: current, status, peak, max, unique, bitrate; the bitrate is
        // 8000 × 1 × 16 / 1000 = 128, and max is the server's stated capacity of 100.
        assertEquals(List.of(1, 1, 2, 100, 1, 128), List.of(result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        // Disconnected at the end so the connection does not outlive the test.
        listener.disconnect();
    }

    /** A server at the stream's address, serving page at /7.html (null: no status page). */
    private String serverWith(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        if (page != null) {
            server.createContext("/7.html", exchange -> {
                // page.length() counts chars, which equals the byte count for these ASCII pages.
                exchange.sendResponseHeaders(200, page.length());
                exchange.getResponseBody().write(page.getBytes());
                exchange.close();
            });
        }
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void malformedPageIsABadPageThenAnEmptyResult() throws Exception {
        // The fourth figure, "many", is not a number; the lookup reports code -1 and then the
        // empty result.
        String uri = serverWith("<html><body>3,1,12,many,5,128,Song</body></html>");
        lookUpLive(uri);
        assertEquals(List.of("error " + uri + " -1", "result null"), heard);
        // assertSame: the empty result is a single shared object.
        assertSame(MediaResult.empty(), result);
    }

    @Test
    public void serverWithoutStatusPageIsABadPage() throws Exception {
        // With no context registered, the server answers 404 to /7.html, which is reported as -3.
        String uri = serverWith(null);
        lookUpLive(uri);
        assertEquals(List.of("error " + uri + " -3", "result null"), heard);
    }

    @Test
    public void unreachableHostIsNoBadPage() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        lookUpLive("http://localhost:" + port + "/live/1");
        // A refused connection gives code -2, distinct from the page errors -1 and -3, and is
        // still followed by the empty result.
        assertEquals(List.of("error http://localhost:" + port + "/live/1 -2", "result null"), heard);
        assertSame(MediaResult.empty(), result);
    }

    @Test
    public void bundledAssetGivesItsTags() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Built from the asset's descriptor with the same offset 0 and length 0, so the tags added
        // below apply to what the task reads.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(this).execute(new AssetFileDescriptor[]{asset});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Tone", "Band", "Tones", "1999"),
                List.of(metadata.title, metadata.artist, metadata.album, metadata.year));
    }

    @Test
    public void remoteFileGivesItsTags() {
        String uri = stations.base + "/files/tone.wav";
        // Only the artist tag is set for this URI, so album comes back null.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        new MetaDataTask(this).execute(new String[]{uri});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Band", metadata.artist);
        assertEquals(null, metadata.album);
    }

    @Test
    public void unreadableFileGivesNoTags() {
        String uri = stations.base + "/files/broken.wav";
        // Keyed by the same URI, so setting it as the data source throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri),
                new IllegalArgumentException("unreadable"));
        new MetaDataTask(this).execute(new String[]{uri});
        shadowOf(Looper.getMainLooper()).idle();
        // The failure still reaches onMetadata once, with null tags and no onError call.
        assertEquals(List.of("metadata"), heard);
        assertEquals(null, metadata);
    }

    @Test
    public void cancelledLookupDeliversNothing() {
        // Because work runs inside execute, the background step has already finished before
        // cancel; cancelling still prevents onPostExecute, since AsyncTask then calls onCancelled
        // instead.
        StreamInfoTask task = new StreamInfoTask(this);
        task.execute(new String[]{stations.base + "/live/1"});
        task.cancel(true);
        MetaDataTask tags = new MetaDataTask(this);
        tags.execute(new String[]{stations.base + "/files/tone.wav"});
        tags.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither task reaches any listener method.
        assertTrue(heard.isEmpty());
    }
}
