/*
 * Robolectric tests that drive the Radio93940 screen through the AppHost harness. setUp starts the
 * screen, keeps its RecyclerView and waits until the shared audio service plays, and tearDown
 * closes the host after each test. Tests click views, build menus the way the window would, or
 * pick context-menu items by group id. They then advance the host with run, runUntil or wait
 * before asserting on the audio service and on the views. Tests that rotate or reopen the screen
 * replace radio and list, so helpers always read the current screen.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Duration;

/** The Radio93940 screen, started from the home screen on its own station data. */
@RunWith(RobolectricTestRunner.class)
public class Radio93940Test {
    /**
     * Shared by setUp, every test and tearDown; its audioService outlives the screen and is where
     * playback state is checked.
     */
    private AppHost host;
    /**
     * Reassigned when a test rotates or reopens the screen, together with list, because the views
     * of the old screen no longer belong to the one shown.
     */
    private Radio93940 radio;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        radio = host.start(AppHost.RADIO93940);
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Every test assumes a fresh launch is already playing the first station; asserting before
        // this wait could see a service that has not started yet.
        host.runUntil(() -> host.audioService.isPlaying());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reads from whichever screen radio currently holds; an id that is not a TextView fails with a
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Measuring and laying out a 1000 by 2000 pixel box makes the RecyclerView bind holders
        // for the rows that fit. Without it findViewHolderForAdapterPosition returns null and the
        // itemView access throws.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context menu item of the group. */
    private void chooseFromRowMenu(int position, int group) {
        // The row's view fills this builder when asked to create its context menu, the same items
        // a long press would offer.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(position).createContextMenu(menu);
        // Only the first item whose group id matches is chosen. In these tests group 4 gives the
        // share entry and group 6 the track-info entry.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                radio.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing group fails the test here instead of letting it go on with nothing selected.
        throw new AssertionError("no item of group " + group);
    }

    /** The options menu, as the window builds it. */
    private Menu options() {
        // A fresh builder on every call, so the items reflect the screen's state at the moment of
        // choosing.
        Menu menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        return menu;
    }

    private void chooseOption(int id) {
        // host.run afterwards lets the work posted by the selection finish before the caller
        // asserts.
        radio.onOptionsItemSelected(options().findItem(id));
        host.run();
    }

    @Test
    public void theListAppearsAndTheFirstStationPlaysOnAFreshLaunch() throws Exception {
        // live, the .pls expanded into its two streams, the asset, the remote file
        assertEquals(5, list.getAdapter().getItemCount());
        // Row 0 is also the station that plays, so its title matches the track title checked
        // below.
        assertEquals("Mivorio One", ((TextView) row(0).findViewById(R.id.title)).getText());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Mivorio One", text(R.id.track_title));
        // While playing, only the pause button shows; play is GONE.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        row(4).performClick();
        // Both conditions are needed: isPlaying alone could still be true for the first station
        // before the switch to row 4 happens.
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getCurrentItem().title.equals("Morning Show"));
        assertEquals("Morning Show", text(R.id.track_title));
        // Only the playing row is activated; row 0 loses the mark when row 4 takes over.
        assertTrue(row(4).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void playPauseAndStop() throws Exception {
        radio.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.play).performClick();
        // Resuming is awaited with runUntil, not a single run, until the service reports playing
        // again.
        host.runUntil(() -> host.audioService.isPlaying());
        radio.findViewById(R.id.stop).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        // After stop the time label returns to 0:00 and the title falls back to the no_track
        // string.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(radio.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromTheOptionsMenu() throws Exception {
        // The same instance is held across all the menu choices, so each assertion checks that the
        // choice changed the playlist being played.
        Playlist playing = host.audioService.getPlaylist();
        chooseOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        chooseOption(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        chooseOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        AppHost.assertIndicatorsStepOn(radio, playing);
    }

    @Test
    public void refreshReExpandsThePlaylistWithTheSpinnerShownAndRemoved() throws Exception {
        // Taken from a freshly built menu. During a refresh the item carries an action view (the
        // spinner), and the view is removed when the refresh ends.
        MenuItem refresh = options().findItem(R.id.refresh);
        radio.onOptionsItemSelected(refresh);
        // Checked straight after selection, before the host runs, so the spinner must be set
        // synchronously.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(5, list.getAdapter().getItemCount());
        // The refreshed list is saved under this name in the app's private files.
        assertTrue(radio.getFileStreamPath("Radio93940_playlist.json").exists());
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARowsMenu() throws Exception {
        chooseOption(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share uses the playing station and gives its title followed by its
        // stream URL.
        assertEquals("Listening to Mivorio One http://localhost:8765/live/1", share.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 4 shares that row's track, not the one playing.
        chooseFromRowMenu(4, 4);
        share = shadowOf(radio).getNextStartedActivity();
        assertEquals("Listening to Morning Show http://localhost:8765/files/morning.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private View infoDialog() throws Exception {
        // All four conditions are needed: the screen's flag, a latest dialog, that dialog showing
        // and its title_text inflated. Otherwise the lookup below could hit a dialog whose content
        // is not in place yet.
        host.runUntil(() -> radio.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfALiveStationShowsItsStatusPage() throws Exception {
        // This connection is held open while the live station's info loads and is disconnected at
        // the end; the status text below expects one listener.
        HttpURLConnection listener = AppHost.listeners(radio.getString(R.string.station_server));
        // Group 6 on row 0 asks for track info of the live station.
        chooseFromRowMenu(0, 6);
        View info = infoDialog();
        assertEquals("Mivorio One\n\nStation Server - Test Tone",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 2\nMaximum listeners: 100\nBitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        // For a live station the artist line is hidden and the status page text is shown instead.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        listener.disconnect();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        // Row 3 is the bundled asset, fourth in the list order described at the top of the first
        // test.
        chooseFromRowMenu(3, 6);
        View info = infoDialog();
        assertEquals("Studio Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A chime bundled with the app",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For an asset the status-page text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        // Even with the first station playing, this option only shows the no_current_track toast.
        chooseOption(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeCountsWhilePlayingAndBlinksWhilePaused() throws Exception {
        // host.wait advances three seconds of playback; the label uses m:ss, so it reads 0:03.
        host.wait(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        radio.findViewById(R.id.pause).performClick();
        host.run();
        View time = radio.findViewById(R.id.time_current);
        host.assertBlinks(time);
    }

    @Test
    public void theStateSurvivesARotation() throws Exception {
        row(4).performClick();
        // Waits for the service's now-playing text to name the new track, so the rotation happens
        // after the switch has settled.
        host.runUntil(() -> "Morning Show".equals(host.audioService.getNowPlayingText()));
        // rotate returns the recreated screen; radio and list are fetched again because the old
        // views are gone.
        radio = host.rotate();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The adapter is attached only after the recreated screen has set up its list, so the test
        // waits for it.
        host.runUntil(() -> list.getAdapter() != null);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Show", text(R.id.track_title));
        assertTrue(row(4).isActivated());
        // Playback keeps going through the rotation, since it is held by the service, not the
        // screen.
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void reopeningWhileItPlaysKeepsTheTrackAndMarksItsRow() throws Exception {
        row(4).performClick();
        host.runUntil(() -> host.audioService.getCurrentItem().title.equals("Morning Show"));
        // Ends the screen's lifecycle fully while the audio service keeps playing.
        host.screen.pause().stop().destroy();
        radio = host.start(AppHost.RADIO93940);
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Waits for all five rows before checking which row is marked.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // Unlike a fresh launch, the reopened screen does not switch back to the first station.
        assertEquals("Morning Show", host.audioService.getCurrentItem().title);
        assertTrue(row(4).isActivated());
    }

    @Test
    public void aPausedTrackPlaysOnFromWhereItWasAfterTheScreenIsReopened() throws Exception {
        row(4).performClick();
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getCurrentItem().title.equals("Morning Show"));
        // Seven seconds of playback before pausing give the position of at least 7000 ms checked
        // after resuming.
        host.wait(Duration.ofSeconds(7));
        radio.findViewById(R.id.pause).performClick();
        host.run();
        host.screen.pause().stop().destroy();
        radio = host.start(AppHost.RADIO93940);
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        // A one-element array lets the anonymous receiver set a flag that the test reads
        // afterwards.
        boolean[] trackChanged = {false};
        // Registered only after the screen is reopened, so only track changes caused by the play
        // click or later are seen.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                trackChanged[0] = true;
            }
        }, new IntentFilter(AudioService.BROADCAST_TRACK_CHANGED));
        radio.findViewById(R.id.play).performClick();
        host.runUntil(() -> host.audioService.isPlaying());
        // The track resumes at or beyond 7000 ms, shown as 0:07, and no track-changed broadcast
        // arrives, so the same track goes on instead of being loaded again.
        assertTrue(host.audioService.getPosition() >= 7000);
        assertEquals("0:07", text(R.id.time_current));
        assertFalse(trackChanged[0]);
    }

    @Test
    public void openingFromTheNotificationDoesNotStartPlaying() throws Exception {
        // The intent saved in the content PendingIntent of the service's last foreground
        // notification, that is, what tapping the notification would open.
        Intent open = shadowOf(shadowOf(host.audioService).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // Stopping first lets the final assertion show that opening from the notification does not
        // start playback by itself.
        radio.findViewById(R.id.stop).performClick();
        host.run();
        host.screen.pause().stop().destroy();
        // Builds the screen directly with the notification's intent instead of going through
        // host.start, and keeps the controller in host.screen.
        host.screen = Robolectric.buildActivity(Radio93940.class, open).setup();
        radio = (Radio93940) host.screen.get();
        host.run();
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // Makes the Robolectric media player throw an IOException when given this data source, so
        // row 4 cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/morning.wav"),
                new IOException("no such track"));
        row(4).performClick();
        // A failed track leaves the service stopped, and the title reports the failure with the
        // track's name.
        host.runUntil(() -> host.audioService.isStopped());
        assertEquals("Unable to play Morning Show", text(R.id.track_title));
    }
}
