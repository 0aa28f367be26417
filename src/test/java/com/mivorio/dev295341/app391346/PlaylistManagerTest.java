/*
 * Drives Radio93940_PlaylistManager, an intent service, by calling onStartCommand directly with
 * its action intents, and waits for the local broadcasts it sends back, which a receiver
 * registered before each test collects. A loopback HTTP server on a fixed port stands in for the
 * station server that expansion fetches playlist entries from. The managers keep their current
 * playlist in static state, which tests set through setCurrentPlaylist before sending an intent
 * and read back afterwards. Load, expand, save, staleness, cancel and error cases are checked for
 * Radio93940's manager, and the last tests repeat save, load, expand and failed loading through
 * the four other screens' managers.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Radio93940's playlist manager, driven by its intents, answering with its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of Radio93940's manager; pm() puts another screen's name in its place to get
     * that manager's prefix, while the extras prefix is the same for all screens.
     */
    static final String PM = "com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev295341.app391346.PlaylistManager.extra.";
    static final String FILE = "Radio93940_playlist.json";
    /**
     * Index 0 must stay Radio93940, since managers() returns the field manager first and the loops
     * pair managers[i] with SCREENS[i].
     */
    static final String[] SCREENS = {"Radio93940", "Radio73063", "Radio93942", "Radio93943", "Radio93957"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered; await removes the intent it returns,
     * so each broadcast is matched once.
     */
    private final List<Intent> received = new ArrayList<>();
    private final Radio93940_PlaylistManager manager =
            Robolectric.buildIntentService(Radio93940_PlaylistManager.class).create().get();
    private HttpServer server;
    /**
     * Increased before each onStartCommand, so every start within a test gets a new id.
     */
    private int startId;

    @Before
    public void listen() {
        // One filter takes all five broadcast kinds of every screen's manager, so the single
        // receiver serves every test.
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(pm(screen) + "broadcast." + b);
            }
        }
        // An intent that carries the default category matches only a filter listing it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Frees the fixed port; serve retries the bind while a previous server still holds it.
            server.stop(0);
        }
    }

    @Test
    public void loadWithNoSavedFileIsNotLoaded() throws Exception {
        send(Radio93940_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePlaylistEntryAndSaves() throws Exception {
        // A PLS body with two entries: the first a full URL with a title, the second a path alone
        // with no title.
        serve(exchange -> reply(exchange, 200, "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8765/live/1\n"
                + "Title1=Mix One\nFile2=/live/2\nVersion=2\n"));
        send(expandIntent());
        assertEquals("Radio93940", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist pl = Radio93940_PlaylistManager.getCurrentPlaylist();
        // The resource arrays hold four entries, one of them the playlist to expand; it is
        // replaced by its two entries, so 3 + 2 = 5 items, with the fetched ones at positions 1
        // and 2.
        assertEquals(5, pl.size());
        assertEquals("Mix One", pl.getItem(1).title);
        // The bare path from the PLS body is resolved against the server the playlist came from.
        assertEquals("http://localhost:8765/live/2", pl.getItem(2).uri);
        assertEquals("Mivorio Mix 2", pl.getItem(2).title);
        assertTrue(pl.getItem(2).source.isLive());
        assertTrue(pl.getItem(3).isAsset());
        assertEquals("Radio93940", pl.audioFolder);
        // Saving follows because expandIntent sets SAVE_AFTER_EXPANDING and names FILE.
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandReadsAnM3uAndLeavesOutAnEntryThatFails() throws Exception {
        // With a 404 the playlist entry yields nothing and is left out: 4 resource entries less 1
        // gives 3.
        serve(exchange -> reply(exchange, 404, "gone"));
        send(expandIntent());
        await("PLAYLIST_EXPANDED");
        assertEquals(3, Radio93940_PlaylistManager.getCurrentPlaylist().size());

        // Swapping the handler on the running server keeps the port bound between the two
        // expansions.
        server.removeContext("/");
        server.createContext("/", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:-1,Mix A\nhttp://localhost:8765/live/1?a=1\n\nlive/2\n"));
        send(expandIntent());
        await("PLAYLIST_EXPANDED");
        Playlist pl = Radio93940_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost:8765/live/1?a=1", pl.getItem(1).uri);
        assertEquals("Mix A", pl.getItem(1).title);
        assertEquals("http://localhost:8765/live/2", pl.getItem(2).uri);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist saved = resourcePlaylist();
        // A non-zero index shows that the current position is written to the file and read back.
        saved.setCurrentIndex(1);
        Radio93940_PlaylistManager.setCurrentPlaylist(saved);
        send(new Intent(PM + "action.SAVE", null, context, Radio93940_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        // Cleared so the assertions below see only what LOAD read from the file.
        Radio93940_PlaylistManager.setCurrentPlaylist(null);

        // A 60000 ms max age is far longer than the gap since saving, so the file counts as fresh.
        send(loadIntent(60000L));
        assertEquals("Radio93940", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio93940_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Radio93940", loaded.audioFolder);
        assertTrue(loaded.getItem(2).isAsset());
        assertTrue(loaded.getItem(3).isDownloadable());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        Radio93940_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        send(new Intent(PM + "action.SAVE", null, context, Radio93940_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        // Sleeping 20 ms and then allowing 10 ms makes the saved file older than the limit.
        Thread.sleep(20);
        send(loadIntent(10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // asked signals that the server got the request; release holds the reply back, so the
        // expansion is still fetching when CANCEL is sent.
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        serve(exchange -> {
            asked.countDown();
            try {
                // The wait is bounded, so the handler thread ends even if release is never counted
                // down.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, "http://localhost:8765/live/1\n");
        });
        try {
            send(expandIntent());
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            send(new Intent(PM + "action.CANCEL", null, context, Radio93940_PlaylistManager.class));
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        } finally {
            // Counted down in finally, so the handler replies and stopServer can stop the server
            // even when an assertion fails.
            release.countDown();
        }
        // Broadcasts that await did not remove stay in received, so this loop checks that no
        // expansion finished after the cancel.
        for (Intent intent : received) {
            assertTrue(!intent.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void theOtherScreensManagersSaveAndLoad() throws Exception {
        // managers() first gives every manager Radio93940's current playlist; the four lines below
        // then set the resource playlist on the other four.
        Service[] managers = managers();
        Radio73063_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        Radio93942_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        Radio93943_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        Radio93957_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        // Starts at 1, leaving out Radio93940's manager, which the tests above cover.
        for (int i = 1; i < managers.length; i++) {
            String pm = pm(SCREENS[i]);
            // Each save uses its screen's name as the file name, so the four files stay apart.
            managers[i].onStartCommand(new Intent(pm + "action.SAVE").putExtra(EXTRA + "FILENAME", SCREENS[i]), 0, 1);
            await(pm, "PLAYLIST_SAVED");
            managers[i].onStartCommand(new Intent(pm + "action.LOAD").putExtra(EXTRA + "FILENAME", SCREENS[i])
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), 0, 2);
            await(pm, "PLAYLIST_LOADED");
        }
        assertTrue(Radio73063_PlaylistManager.getCurrentPlaylist().matches(resourcePlaylist()));
        assertTrue(Radio93942_PlaylistManager.getCurrentPlaylist().matches(resourcePlaylist()));
        assertTrue(Radio93943_PlaylistManager.getCurrentPlaylist().matches(resourcePlaylist()));
        assertTrue(Radio93957_PlaylistManager.getCurrentPlaylist().matches(resourcePlaylist()));
    }

    @Test
    public void eachManagerHandsThePlayingServiceItsExpandedPlaylist() throws Exception {
        // One absolute and one relative entry, so every manager's expansion gives the 3 + 2 = 5
        // item playlist.
        serve(exchange -> reply(exchange, 200, "http://localhost:8765/live/1\nlive/2\n"));
        Intent expand = expandIntent();
        Service[] managers = managers();
        // The service whose playlist each manager's expansion is expected to replace.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        try {
            for (int i = 0; i < managers.length; i++) {
                Playlist playing = resourcePlaylist();
                playing.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                audio.get().setPlaylist(playing);
                // Copies the one expand intent and changes only its action, so every manager gets
                // Radio93940's arrays and file name.
                managers[i].onStartCommand(new Intent(expand).setAction(pm(SCREENS[i]) + "action.EXPAND"), 0, ++startId);
                await(pm(SCREENS[i]), "PLAYLIST_EXPANDED");
                // Runs what was posted to the main looper before the service's playlist is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(SCREENS[i], 5, audio.get().getPlaylist().size());
                // The repeat mode of the playlist that was playing must carry over to the expanded
                // one.
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
            }
        } finally {
            audio.destroy();
        }
    }

    @Test
    public void eachManagerTellsAFileThatIsNoPlaylistAsAnErrorAndStopsLoading() throws Exception {
        // Plain text instead of a saved playlist, for every manager's LOAD to fail on.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        Service[] managers = managers();
        for (int i = 0; i < managers.length; i++) {
            managers[i].onStartCommand(new Intent(pm(SCREENS[i]) + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 0, ++startId);
            assertEquals(SCREENS[i], "ERROR_LOADING", await(pm(SCREENS[i]), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
        // After the errors none of the five managers may still report loading.
        assertFalse(Radio93940_PlaylistManager.isLoading(manager) || Radio73063_PlaylistManager.isLoading(manager)
                || Radio93942_PlaylistManager.isLoading(manager) || Radio93943_PlaylistManager.isLoading(manager)
                || Radio93957_PlaylistManager.isLoading(manager));
    }

    /** The screens' managers, in the order of SCREENS; each expands the playlist Radio93940's manager holds now. */
    private Service[] managers() {
        // Read before the other managers are built, so they all start from Radio93940's current
        // playlist.
        Playlist current = Radio93940_PlaylistManager.getCurrentPlaylist();
        Radio73063_PlaylistManager.setCurrentPlaylist(current);
        Radio93942_PlaylistManager.setCurrentPlaylist(current);
        Radio93943_PlaylistManager.setCurrentPlaylist(current);
        Radio93957_PlaylistManager.setCurrentPlaylist(current);
        // The field manager comes first to match SCREENS[0]; the other four are created anew on
        // each call.
        return new Service[]{manager, Robolectric.buildIntentService(Radio73063_PlaylistManager.class).create().get(),
                Robolectric.buildIntentService(Radio93942_PlaylistManager.class).create().get(),
                Robolectric.buildIntentService(Radio93943_PlaylistManager.class).create().get(),
                Robolectric.buildIntentService(Radio93957_PlaylistManager.class).create().get()};
    }

    private static String pm(String screen) {
        // For example, pm("Radio73063") gives the same prefix with Radio73063 in place of
        // Radio93940.
        return PM.replace("Radio93940", screen);
    }

    private Playlist resourcePlaylist() {
        // Each call builds a new Playlist from Radio93940's four resource arrays, a known value
        // that saved and loaded playlists are compared with through matches.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio93940", "Radio93940/radio_playlist_391346_295341_93940");
        return expander.fromResources(context, R.array.Radio93940_track_files, R.array.Radio93940_track_titles,
                R.array.Radio93940_track_descriptions, R.array.Radio93940_track_types).build();
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(PM + "action.LOAD", null, context, Radio93940_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As Radio93940 refreshes: the playlist's settings through the setter, the arrays as extras. */
    private Intent expandIntent() {
        // Resets the static playlist to one built with only the screen id and audio folder; the
        // arrays named in the extras supply the entries.
        Radio93940_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio93940",
                "Radio93940/radio_playlist_391346_295341_93940").build());
        return new Intent(PM + "action.EXPAND", null, context, Radio93940_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio93940_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio93940_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio93940_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio93940_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void send(Intent intent) {
        // Calls the created service directly rather than starting it through the context, with a
        // new start id each time.
        manager.onStartCommand(intent, 0, ++startId);
    }

    private Intent await(String broadcast) throws InterruptedException {
        return await(PM, broadcast);
    }

    private Intent await(String pm, String broadcast) throws InterruptedException {
        // Polls for up to 20 s at 10 ms steps; idling the main looper delivers pending local
        // broadcasts into received.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(pm + "broadcast." + broadcast)) {
                    // The method returns right after removing, so the loop never goes on over the
                    // changed list.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        // fail throws, so the null below is never returned.
        fail("no " + broadcast);
        return null;
    }

    /** The station arrays name the station server's port, so the test's server takes it (waiting while another has it). */
    private void serve(HttpHandler handler) throws Exception {
        // Up to 61 bind attempts 500 ms apart, about 30 s in all; the failure at tries 60 is
        // rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (BindException e) {
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // A context at the root receives requests for every path on the server.
        server.createContext("/", handler);
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // A positive length sends a body of exactly that many bytes; a length of 0 would mean a
        // chunked body.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange so the client sees the whole response.
        exchange.close();
    }
}
