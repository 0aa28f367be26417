/*
 * Robolectric tests of the Radio73063 screen, run through an AppHost that starts the activity
 * along with its AudioService and advances the app until a condition holds. Before each test the
 * screen is launched, settled until its list is bound and its playlist manager is idle, and left
 * playing; tests then press buttons, choose options and row context-menu entries, and read the
 * views, the service's playlist, preferences, started intents, dialogs and toasts. Options and
 * context menus are built by hand and their items passed to the activity's own callbacks. After a
 * rotation the new activity goes through settle again before the list is read.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio73063 started from the home screen on its own stations: live, a bundled asset, a playlist. */
@RunWith(RobolectricTestRunner.class)
public class Radio73063Test {
    /**
     * One host per test instance; tearDown closes it.
     */
    private final AppHost host = new AppHost();
    private Radio73063 radio;
    private RecyclerView list;

    public Radio73063Test() throws Exception {
    }

    /** Fresh launch: the manager expands the playlist, the list shows it and station 0 plays. */
    @Before
    public void launch() throws Exception {
        radio = host.start(AppHost.RADIO73063);
        settle();
        // Also waits for playback, so every test starts with station 0 playing.
        host.runUntil(() -> host.audioService.isPlaying());
    }

    /** Runs the app until the list is shown and the playlist manager has nothing left to do. */
    private void settle() throws Exception {
        // Looked up again on every call, because a rotation gives a new activity with its own
        // views.
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Waiting for both loading and saving to end means the manager is finished with the
        // expanded playlist before a test reads it.
        host.runUntil(() -> list.getAdapter() != null && !Radio73063_PlaylistManager.isLoading(radio)
                && !Radio73063_PlaylistManager.isSaving(radio));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Playlist playlist() {
        return host.audioService.getPlaylist();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        // Runs what the click posted before the test reads any state.
        host.run();
    }

    /** The options menu as the window builds it; returns the item, chosen. */
    private MenuItem option(int id) {
        // A new menu on each call, so the returned item is the one the activity just handled, as
        // the refresh test needs for its action view.
        Menu menu = new RoboMenu(radio);
        radio.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        radio.onOptionsItemSelected(item);
        host.run();
        return item;
    }

    /** Long-presses row position and chooses the entry of group in its context menu. */
    private void rowMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        // The holder is null until the row at that position is laid out.
        host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are chosen by group id; the tests use group 4 to share a row and group 6 for
            // track info.
            if (menu.getItem(i).getGroupId() == group) {
                radio.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Track info for row position: the dialog's title, description and status texts. */
    private List<String> trackInfo(int position) throws Exception {
        // Group 6 opens the track info dialog.
        rowMenu(position, 6);
        host.runUntil(() -> radio.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> shown = new ArrayList<>();
        // A view that is not visible is recorded as null, so a hidden status line shows up as null
        // in the result.
        for (int id : new int[] {R.id.title_text, R.id.description_text, R.id.shoutcast_text}) {
            View view = dialog.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, the platform on each show.
        radio.removeDialog(2);
        return shown;
    }

    @Test
    public void freshLaunchListsTheExpandedStationsAndPlaysTheFirst() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals("Mivorio One", text(R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        // Row 1 is a bundled asset, which the wait below uses to see that the switch has happened.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getCurrentItem().isAsset());
        assertEquals("Studio Chime", text(R.id.track_title));
    }

    @Test
    public void playPauseAndStopButtonsDriveThePlayer() throws Exception {
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.runUntil(() -> host.audioService.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping resets the elapsed time to its start.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleModesFromTheOptionsMenu() {
        // The modes are read back from the preferences file named after AudioActivity.
        SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", 0);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            // Each choice must change the playing playlist and store the mode's enum name.
            option(items[i]);
            assertEquals(modes[i], playlist().repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        AppHost.assertIndicatorsStepOn(radio, playlist());
    }

    @Test
    public void refreshReExpandsThePlaylistAndThePlayingStationKeepsItsPlace() throws Exception {
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getCurrentItem().isAsset());
        Playlist before = playlist();
        // The refresh item carries an action view while the refresh runs; its removal marks the
        // end.
        MenuItem refresh = option(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        // A new Playlist object replaces the old one, yet the current index stays at row 1.
        assertNotSame(before, playlist());
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        // When the track ends, the next row plays.
        host.wait(Duration.ofSeconds(60));
        host.runUntil(() -> host.audioService.isPlaying() && playlist().getCurrentIndex() == 2);
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARow() throws Exception {
        option(R.id.share);
        Intent shared = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The options-menu share adds the stream's URI after the text, while the row share text is
        // compared on its own.
        assertEquals(radio.getString(R.string.listening_to, "Mivorio One") + " http://localhost:8765/live/1",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(1, 4);
        assertEquals(radio.getString(R.string.listening_to, "Studio Chime"),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStationAndOfAnAsset() throws Exception {
        List<String> live = trackInfo(0);
        assertTrue(live.get(0), live.get(0).endsWith("Station Server - Test Tone"));
        // 128 is the bitrate the live station's status is expected to report.
        assertTrue(live.get(2), live.get(2).contains(radio.getString(R.string.metadata_bitrate, 128)));
        // This screen shows no tags for a file: the title and description only.
        assertEquals(List.of("Studio Chime", "A chime bundled with the app"), trackInfo(1).subList(0, 2));
    }

    @Test
    public void goToCurrentTrackOnlySaysSo() {
        option(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeCountsWhilePlayingAndBlinksWhilePaused() {
        host.wait(Duration.ofSeconds(3));
        assertNotEquals("0:00", text(R.id.time_current));
        click(R.id.pause);
        View time = radio.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            host.wait(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    /** A status page that can't be had is recorded (across a rotation too) and not asked for again. */
    @Test
    public void aBadStatusPageIsNotFetchedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer noPage = AppHost.noPages(asked);
        try {
            // Points row 0 at a port where the test server serves no page, counting each request
            // in asked.
            String live = "http://localhost:" + noPage.getAddress().getPort() + "/live";
            ((AudioListAdapter) list.getAdapter()).getItem(0).uri = live;
            List<String> first = trackInfo(0);
            assertEquals(Arrays.asList("Mivorio One", "The station's live stream", null), first);
            // The failed URI is remembered on the activity.
            assertEquals(live, radio.lastBadTrackHtml);
            radio = host.rotate();
            settle();
            ((AudioListAdapter) list.getAdapter()).getItem(0).uri = live;
            assertEquals(first, trackInfo(0));
            // One request across two dialogs and a rotation: the second dialog used the recorded
            // failure instead of fetching.
            assertEquals(1, asked.get());
        } finally {
            noPage.stop(0);
        }
    }

    @Test
    public void stateSurvivesARotation() throws Exception {
        radio = host.rotate();
        // settle rebinds list to the rotated activity's view.
        settle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals("Mivorio One", text(R.id.track_title));
    }
}
