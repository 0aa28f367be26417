/*
 * Drives AudioService through onStartCommand with the intents a screen sends, over a three-track
 * playlist, and records its local broadcasts. Robolectric's MediaPlayer gives each source 1 s of
 * media, so idling the main looper prepares and plays a track, and idleFor moves playback on to a
 * track's end. send() delivers one command and idles so every broadcast it caused has arrived.
 * events() reduces those broadcasts to the action's short name plus the one extra it carries, so
 * whole sequences compare as one string.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven by a screen's intents, under Robolectric's MediaPlayer (tracks of 1 s). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String OWNER = "com.mivorio.dev295341.app391346.Radio93940";
    /**
     * The URIs are not fetched: the shadow MediaPlayer takes each source's length from the
     * provider set in setUp.
     */
    static final String[] URIS = {"http://localhost:8765/files/a.wav", "http://localhost:8765/files/b.wav",
            "http://localhost:8765/files/c.wav"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so each test gets a fresh service, playlist and list of
     * received broadcasts.
     */
    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    private final Playlist playlist = new Playlist.PlaylistExpander(OWNER, "Radio93940/test")
            .addTracks(URIS, new String[]{"One", "Two", "Three"}, new String[3], new String[]{"remote", "remote", "remote"})
            .build();

    @Before
    public void setUp() {
        // Every source is 1000 ms long with no preparation delay, so preparing completes at the
        // next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev295341.app391346.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Set before any intent, so a PLAY's track index picks from this list.
        service.setPlaylist(playlist);
    }

    @Test
    public void playGivesPlayingWithItsNowPlayingTextAndANotificationBackToTheScreen() {
        // EXTRA_PLAYER_TYPE 3 must come back on the broadcasts: received.get(3) is the final
        // STATE_CHANGED Playing.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3));
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED Two, STATE_CHANGED Playing]",
                events().toString());
        assertEquals(3, received.get(3).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());

        // The foreground notification's content intent opens the owner screen, OWNER, and marks
        // itself as from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAndStopEnds() {
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        assertTrue(service.isPlayerReady());
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertTrue(service.isPlaying());
        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        // After stop the position is −1, the text empty and the notification gone; the empty text
        // shows as NOW_PLAYING_TEXT_CHANGED with a trailing space, because "" is not null.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED One, STATE_CHANGED Playing, "
                + "STATE_CHANGED Paused, STATE_CHANGED Playing, STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED ]",
                events().toString());
    }

    @Test
    public void aStoppedTrackGoesOnWhereItStoppedUnlessReset() {
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // 400 ms of playback, which stop keeps so the next PLAY of the same index starts there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(new Intent(service.getStopAction()));
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertEquals(400, service.getPosition());
        // resetTrack drops the kept position, so the same PLAY then starts at 0.
        service.resetTrack();
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertEquals(0, service.getPosition());
    }

    @Test
    public void nextAndPrevAtTheEndsOfTheListFollowTheRepeatMode() {
        // For each mode: next from the last track, then prev from the first. ALL_TRACKS wraps (2
        // to 0, then 0 to 2, giving "0 2"); the other modes stay put (2, then 0, giving "2 0").
        // Playback goes on in every case.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
            send(new Intent(service.getNextAction()));
            int afterLast = playlist.getCurrentIndex();
            send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
            send(new Intent(service.getPrevAction()));
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? "0 2" : "2 0",
                    afterLast + " " + playlist.getCurrentIndex());
            assertEquals(URIS[playlist.getCurrentIndex()], service.getCurrentItem().uri);
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // One second is the whole track: ONE_TRACK plays index 2 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS goes from the last track, 2, around to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF moves on to the next track, 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        // With OFF, the end of the last track stops playback.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnErrorAndStops() {
        // Opening URIS[1] throws IOException: the service sends TRACK_CHANGED, Stopped and an
        // error naming the title, with no Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals("[TRACK_CHANGED, STATE_CHANGED Stopped, ERROR Unable to play Two]", events().toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayFromTheDownloadPendingIntentLoadsThePlaylistThenPlays() throws Exception {
        // The playlist is saved as JSON and cleared from the service, so PLAY has to load it
        // through the pending intent it carries.
        new Playlist.PlaylistLoader(playlist).save(context, "Radio93940_playlist.json");
        service.setPlaylist(null);
        Intent load = Radio93940_PlaylistManager.createLoadIntent(context, "Radio93940_playlist.json");
        send(new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER)
                .putExtra(AudioService.EXTRA_TITLE, "Two")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 7, load, 0)));

        // The fired load pending intent arrives as a started service, which the test runs by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Radio93940_PlaylistManager.class).create().get().onStartCommand(started, 0, 1);
        // Idles until playback starts or 20 s pass; the assert that follows fails on timeout.
        for (long end = System.currentTimeMillis() + 20000; !service.isPlaying() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isPlaying());
        // The reloaded playlist has the owner's id and plays index 1, the track the PLAY named.
        assertEquals(OWNER, service.getPlaylist().id);
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    private void send(Intent intent) {
        // Every command uses start id 1; idling right after delivers the broadcasts it caused, as
        // LocalBroadcastManager posts them to the main looper.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            // The short name is the part after the last dot: broadcast.STATE_CHANGED gives
            // STATE_CHANGED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // One extra per kind: the state for STATE_CHANGED, the message for ERROR, and the
            // now-playing text for the rest; TRACK_CHANGED has no such text in these tests, so it
            // shows alone.
            String extra = intent.getStringExtra(name.equals("STATE_CHANGED") ? AudioService.EXTRA_STATE
                    : name.equals("ERROR") ? AudioService.EXTRA_ERROR_MESSAGE : AudioService.EXTRA_NOW_PLAYING_TEXT);
            events.add(extra != null ? name + " " + extra : name);
        }
        return events;
    }
}
