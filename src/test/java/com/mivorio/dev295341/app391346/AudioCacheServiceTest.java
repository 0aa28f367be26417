/*
 * Drives AudioCacheService through start intents and direct calls while an HTTP server on a free
 * localhost port serves a short file, a stalled 6 MiB file and an HTML page. Every cache broadcast
 * is recorded by a local receiver, and count() checks how many of a kind arrived. runUntil plays
 * the system's part: it creates the four helper services on their first start, hands them each
 * later intent, and idles the main looper until a condition holds. The release latch keeps
 * slow.wav midway, so a test can catch a download in DOWNLOADING and act on it. tearDown counts
 * the latch down as well, so a stalled response thread can end.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev295341.app391346.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService through its intents and bound calls, as the screens use it, with downloads
 * from an HTTP server on localhost. The services it starts are run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and broadcast name the tests build is this package prefix plus a short name,
     * such as AudioCache.action.DOWNLOAD.
     */
    private static final String P = "com.mivorio.dev295341.app391346.";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final because the map test destroys this controller and builds a new one to show the map
     * is read back from disk; service still refers to the first instance.
     */
    private ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    /**
     * One controller per helper class name, created on its first start and reused for every later
     * intent, as the system keeps one running instance; tearDown destroys each.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Every matching broadcast in the order it arrived; it is only appended to, so count() sees
     * all broadcasts since the test began.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Started intents for services runUntil does not run, such as the AudioService PLAY a
     * download's pending intent sends; a test hands them over by hand.
     */
    private final List<Intent> othersStarted = new ArrayList<>();
    /**
     * Holds slow.wav after its first 2 MiB plus one byte until counted down; counting down an
     * already released latch does nothing, so tearDown can always do it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Each startCommand, to the service or a helper, gets the next id, as the system gives a new
     * id to each start.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 asks for a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        // The seven cache broadcasts; DEFAULT is added because every category an intent carries
        // must be in the filter for it to match.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: its receivers go with it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // The latch is released after the service is destroyed, so a response still stalled can
        // write its rest or fail on a closed client and its handler returns.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
    }

    /** track.wav: a short file; slow.wav: 6 MiB, stalled after 2 MiB until released; page.html. */
    private void serve(HttpExchange exchange) throws IOException {
        // getPath leaves out the query, so track.wav?queued and track.wav?next are served as
        // track.wav while being separate cache keys.
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/files/slow.wav");
        int length = slow ? 6 * MIB : 1000;
        // Any other path, missing.wav included, gets a 404 with no body.
        if (!slow && !path.equals("/files/track.wav") && !path.equals("/files/page.html")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // page.html is labelled text/html and the wav files audio/x-wav; the error test expects
        // the page's download to fail like the 404.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
        // The whole length is declared first, so for slow.wav the client expects 6 MiB while only
        // part of it has come.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            // slow.wav sends 2 MiB + 1 bytes, flushes them onto the wire, waits for release, then
            // sends 4 MiB − 1 bytes: 6 MiB in all.
            out.write(new byte[slow ? 2 * MIB + 1 : length]);
            out.flush();
            if (slow) {
                release.await();
                out.write(new byte[4 * MIB - 1]);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Runs the services the app starts, as the system would, until done holds. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is checked at the top of each pass, so a condition that never holds fails as
        // timed out after 20 s instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains the queue of started services on each pass: the four helper classes are run,
            // and any other started intent is kept in othersStarted without being run.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                Class<? extends Service> type = name.equals(FileDownloader.class.getName()) ? FileDownloader.class
                        : name.equals(AudioCacheSaver.class.getName()) ? AudioCacheSaver.class
                        : name.equals(AudioCacheLoader.class.getName()) ? AudioCacheLoader.class
                        : name.equals(AudioCacheUpdater.class.getName()) ? AudioCacheUpdater.class : null;
                if (type == null) {
                    othersStarted.add(intent);
                } else {
                    // A helper may finish its work on a worker thread after startCommand returns,
                    // so the loop keeps polling instead of checking once.
                    helpers.computeIfAbsent(name, n -> Robolectric.buildService(type).create())
                            .withIntent(intent).startCommand(0, ++startId);
                }
            }
            // Idling delivers the local broadcasts and results posted to the main looper; the 5 ms
            // sleep gives worker threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Starts the cache service as a screen does: the URI goes in EXTRA_FROM_URI, and autoplay is
     * true only when a pending intent is given, which is sent along with it.
     */
    private void send(String action, String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
        // Delivered straight to the controller, not through the started-service queue, so the
        // service handles it before send returns.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * With state null only the action is matched and key is ignored; otherwise the status extra
     * must equal the state's name and the file extra must equal key, because && binds tighter than
     * ||.
     */
    private int count(String action, CacheState state, String key) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && (state == null
                    || state.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))
                    && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))) {
                count++;
            }
        }
        return count;
    }

    private CacheState state(String uri) {
        return service.getItem(uri).state;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDiskAndTheMapSaved() throws Exception {
        // A named map file first, so the finished download is recorded in download.dat, which is
        // later loaded back from disk.
        service.switchFile("download.dat");
        String uri = url("/files/track.wav");
        send("DOWNLOAD", uri, null);
        // SAVED, not DOWNLOADED, is awaited, because the disk check below needs the map to be
        // written.
        runUntil(() -> count("SAVED", null, null) == 1);

        assertEquals(CacheState.DOWNLOADED, state(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(1000, new File(service.getFilePath(uri)).length());
        assertTrue(AudioCacheMap.load(app, "download.dat").isDownloaded(uri));
        // The service has left the foreground once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a downloaded URI is answered at once with ALREADY_IN_CACHE, and the
        // item then reads READY rather than DOWNLOADED.
        send("DOWNLOAD", uri, null);
        assertEquals(1, count("ALREADY_IN_CACHE", null, null));
        assertEquals(CacheState.READY, state(uri));
        assertTrue(shadowOf(service).isForegroundStopped()); // nothing to download, nothing to wait for
    }

    @Test
    public void downloadAndPlayFiresItsPendingIntentOnceDownloadedAndTheTrackPlays() throws Exception {
        // Tracks of 1 s, so the downloaded file can be prepared and played under Robolectric's
        // MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String uri = url("/files/track.wav");
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // A one-track playlist whose only URI is the download's, so the PLAY intent's index 0
        // names the downloaded file.
        audio.setPlaylist(new Playlist.PlaylistExpander(P + "Radio93940", "Radio93940/test")
                .addTracks(new String[]{uri}, new String[]{"Track"}, new String[1], new String[]{"remote"}).build());
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        // The pending intent starts AudioService, which runUntil does not run, so its arrival in
        // othersStarted ends the wait.
        send("DOWNLOAD", uri, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        runUntil(() -> !othersStarted.isEmpty());

        assertEquals(CacheState.DOWNLOADED, state(uri));
        // The fired PLAY intent is handed to AudioService by hand, as the system would deliver it.
        audio.onStartCommand(othersStarted.get(0), 0, 1);
        runUntil(audio::isPlaying);
        assertEquals("Track", audio.getNowPlayingText());
    }

    @Test
    public void cancelEndsADownloadOnceAndTheOthersGoOn() throws Exception {
        String running = url("/files/slow.wav");
        String queued = url("/files/track.wav?queued");
        String next = url("/files/track.wav?next");
        // slow.wav stalls after 2 MiB, so it is still downloading when the cancels come while the
        // other two wait.
        service.enqueueDownload(running);
        service.enqueueDownload(queued);
        service.enqueueDownload(next);
        runUntil(() -> state(running) == CacheState.DOWNLOADING);
        // The waiting download is cancelled before the running one, so both kinds of cancel are
        // checked.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        // Every helper intent is handed over before the release lets slow.wav's response go on.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        runUntil(() -> shadowOf(service).isForegroundStopped());

        // Each cancel gives exactly one CANCELLED status broadcast, even for the running download
        // whose stream ends later.
        assertEquals(1, count("STATUS_CHANGE", CacheState.CANCELLED, running));
        assertEquals(1, count("STATUS_CHANGE", CacheState.CANCELLED, queued));
        // The download queued after the cancelled ones still finishes, and no ERROR broadcast is
        // sent.
        assertEquals(CacheState.DOWNLOADED, state(next));
        assertEquals(0, count("ERROR", null, null));
        // No partial file is left on disk for the cancelled download.
        assertFalse(new File(service.getFilePath(running)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndSaysDeleted() throws Exception {
        String uri = url("/files/track.wav");
        send("DOWNLOAD", uri, null);
        runUntil(() -> state(uri) == CacheState.DOWNLOADED);
        // The path is read while the item is downloaded, so the check below looks at the file that
        // existed.
        File file = new File(service.getFilePath(uri));
        send("DELETE", uri, null);
        runUntil(() -> count("DELETED", null, null) == 1);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // After DELETE the item is still known to the service but is back to READY.
        assertEquals(CacheState.READY, state(uri));
    }

    @Test
    public void aMissingOrUnacceptableFileEndsInError() throws Exception {
        String missing = url("/files/missing.wav");
        String page = url("/files/page.html");
        // A 404 and an HTML page each end in ERROR, with one ERROR broadcast apiece.
        service.enqueueDownload(missing);
        service.enqueueDownload(page);
        runUntil(() -> state(missing) == CacheState.ERROR && state(page) == CacheState.ERROR);

        assertEquals(2, count("ERROR", null, null));
        assertFalse(service.isDownloaded(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoadAndResetPositionSetsItsProgressTo0() throws Exception {
        service.switchFile("saved.dat");
        // saved.dat has not been written yet, so its load fails; that ERROR is awaited before the
        // map is changed.
        runUntil(() -> count("ERROR", null, null) == 1); // no such file yet
        String uri = url("/files/track.wav");
        // Progress is set on the map directly and the status through the service, so both kinds of
        // change must survive the save.
        service.cacheMap.setProgress(uri, 5000);
        service.setItemStatus(uri, CacheState.PAUSED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        controller.withIntent(save.putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat")).startCommand(0, ++startId);
        runUntil(() -> count("SAVED", null, null) == 1);
        // The first service is destroyed and null is registered for saved.dat, so the new
        // service's switch has to load the file and send LOADED.
        controller.destroy();
        AudioCacheService.registerMap("saved.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService reloaded = controller.get();
        reloaded.switchFile("saved.dat");
        runUntil(() -> count("LOADED", null, null) == 1);
        assertEquals(CacheState.PAUSED, reloaded.getItem(uri).state);
        assertEquals(5000, reloaded.getItem(uri).progress);

        // Setting progress 0 through the service puts the item's progress back to 0.
        reloaded.setProgress(uri, 0);
        assertEquals(0, reloaded.getItem(uri).progress);
    }

    @Test
    public void aChangeMadeWhileTheMapIsBeingSavedIsSavedNextTime() throws Exception {
        service.switchFile("changes.dat");
        runUntil(() -> count("ERROR", null, null) == 1); // no such file yet
        String uri = url("/files/track.wav");
        service.setItemStatus(uri, CacheState.PAUSED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        controller.withIntent(save.putExtra(AudioCacheService.EXTRA_FILENAME, "changes.dat")).startCommand(0, ++startId);
        // the saver writes the map; its SAVED waits on the main looper while the item changes
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // A 2 ms pause so the change comes strictly after the save by the clock.
        Thread.sleep(2);
        service.setItemStatus(uri, CacheState.STOPPED);
        runUntil(() -> count("SAVED", null, null) == 1);

        // The same intent keeps its file name and now asks to save only if changed; a second SAVED
        // and STOPPED on disk show the change made during the first save was still counted.
        controller.withIntent(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, ++startId);
        runUntil(() -> count("SAVED", null, null) == 2);
        assertEquals(CacheState.STOPPED, AudioCacheMap.load(app, "changes.dat").getItem(uri).state);
    }

    @Test
    public void aDownloadRequestWithNothingInItEndsInAnError() throws Exception {
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered again with the downloader's error action, which the cache
        // filter does not cover.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A FileDownloader start with no extras at all; the test passes once its error broadcast
        // arrives, and otherwise runUntil times out.
        app.startService(new Intent(app, FileDownloader.class));
        runUntil(() -> broadcasts.stream().anyMatch(intent -> intent.getAction().equals(FileDownloader.BROADCAST_ERROR)));
    }

    @Test
    public void preloadMergesAScreensCacheFileAndDeletesIt() throws Exception {
        String uri = url("/files/track.wav");
        // A screen's own cache file with one saved URI is written first, as that screen would
        // leave it.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setSaved(uri, true);
        screenMap.save(app, "Radio93940_cache.dat");
        service.switchFile("audio_cache.dat");
        service.preload("Radio93940_cache.dat");
        // preload merges the file into the current map, sends LOADED and deletes the file; both
        // are awaited.
        runUntil(() -> count("LOADED", null, null) == 1 && !app.getFileStreamPath("Radio93940_cache.dat").exists());

        assertTrue(service.isDownloaded(uri));
        // A second preload of the deleted file starts no service at all.
        service.preload("Radio93940_cache.dat");
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchFile("first.dat");
        String uri = url("/files/slow.wav");
        service.enqueueDownload(uri);
        runUntil(() -> state(uri) == CacheState.DOWNLOADING);
        // The switch comes mid-download; once released, the finished download is recorded in
        // first.dat, the file it began under, and second.dat's map does not track it.
        service.switchFile("second.dat");
        release.countDown();
        runUntil(() -> count("DOWNLOADED", null, null) == 1);

        assertTrue(AudioCacheMap.load(app, "first.dat").isDownloaded(uri));
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withNoNetworkNothingIsDownloaded() {
        // No active network: enqueueDownload returns false and starts no downloader.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.enqueueDownload(url("/files/track.wav")));
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
