package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stations.StationServer;

/**
 * Does the host's part for the app under test, as a device would: starts a screen from the home
 * screen, creates each service the app starts or binds and hands it the started intents, runs the
 * main looper, and serves the stations (the station server on the app's setting). Under
 * Robolectric MediaPlayer plays nothing: every source gets a minute of media info here.
 */
final class AppHost implements AutoCloseable {
    /** The home screen's entries. */
    static final int RADIO93940 = 0, RADIO93942 = 1, RADIO93943 = 2, RADIO93957 = 3, RADIO73063 = 4;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    ActivityController<? extends Activity> screen;
    private final Map<String, Service> services = new HashMap<>();
    private final StationServer stations;
    private int startId;

    AppHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        stations = serveStations(app.getString(R.string.station_server));
        audioService = service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Chooses the entry on the home screen and starts the screen it opens. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(int entry) throws Exception {
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, entry, entry);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        run();
        return (T) screen.get();
    }

    /** Rotates the screen: the activity is recreated with its saved state. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T rotate() {
        screen.recreate();
        run();
        return (T) screen.get();
    }

    /** Runs the main looper and hands each started service its intent until nothing is left. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app, services on their own threads included, until done holds (30 s at most). */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 30 s");
            }
            run();
        }
    }

    /** Lets the clock run, as a listener waiting with the screen open. */
    void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    /** The view blinks: half a second on, its visibility has turned; a second on, it is back. */
    void assertBlinks(View view) {
        int shown = view.getVisibility();
        wait(Duration.ofMillis(500));
        assertNotEquals(shown, view.getVisibility());
        wait(Duration.ofMillis(500));
        assertEquals(shown, view.getVisibility());
    }

    /**
     * Taps the shuffle and repeat indicators, as the screen's click handler gets them, from
     * sequential and off: shuffle toggles on and off, repeat steps on to one track, then all.
     */
    static void assertIndicatorsStepOn(Activity screen, Playlist playing) {
        View shuffle = new View(screen), repeat = new View(screen);
        shuffle.setId(R.id.indicator_shuffle);
        repeat.setId(R.id.indicator_repeat);
        View.OnClickListener tap = (View.OnClickListener) screen;
        tap.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        tap.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        tap.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        tap.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
    }

    /** A started server on a free port that has no pages: each request, counted in asked, is a 404. */
    static HttpServer noPages(AtomicInteger asked) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Listeners on the station server at base: opens two live streams and reads from each, hangs
     * up the first and waits until the status page counts one listener. Gives the one still open:
     * hang it up when done, which keeps it from being collected, and closed, before then.
     */
    static HttpURLConnection listeners(String base) throws Exception {
        HttpURLConnection first = listen(base), second = listen(base);
        first.disconnect();
        String page = "";
        for (long end = System.currentTimeMillis() + 30_000; !page.contains("<body>1,"); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the station server did not see the listener go in 30 s");
            }
            page = new String(new URL(base + "/7.html").openStream().readAllBytes());
        }
        return second;
    }

    private static HttpURLConnection listen(String base) throws Exception {
        HttpURLConnection stream = (HttpURLConnection) new URL(base + "/live/1").openConnection();
        stream.getInputStream().readNBytes(4);
        return stream;
    }

    /** The station server on the setting's address; waits while another test run holds it. */
    private static StationServer serveStations(String base) throws Exception {
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(200)) {
            try {
                StationServer server = new StationServer(base);
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * Closes the screen and the services, as the device does when the app goes: their receivers
     * leave the local broadcast manager, which outlives a test.
     */
    @Override
    public void close() {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        services.values().forEach(Service::onDestroy);
        stations.stop();
    }
}
