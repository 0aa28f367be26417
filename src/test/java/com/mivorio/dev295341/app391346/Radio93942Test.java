/*
 * Robolectric tests for the Radio93942 screen run through AppHost; each test opens the screen
 * itself with open or show. Waits rely on runUntil: for exactly four rows, for a row's view to be
 * laid out at its position, and for a given index to play in a playlist whose id is this screen's
 * class name. Menus are reached through the shadow activity's clickMenuItem, and context menus
 * through the long-press AlertDialog's ListView, matching entries by their text. tearDown closes
 * the host and resets DataSource so a file-descriptor transform set in one test does not carry
 * into the next.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio93942 as started from the home screen, on its stations: live/2, a chime asset, stations.m3u. */
@RunWith(RobolectricTestRunner.class)
public class Radio93942Test {
    /**
     * Created in the field initializer, which may throw a checked exception; Java then requires
     * every constructor to declare it.
     */
    private final AppHost host = new AppHost();
    private Radio93942 radio;
    private RecyclerView list;

    /**
     * Present only to declare the checked exception the host field's initializer can throw.
     */
    public Radio93942Test() throws Exception {
    }

    /** Leaves no screen listening: LocalBroadcastManager's receivers outlive a test. */
    @After
    public void tearDown() {
        host.close();
        // Clears the file-descriptor transform that trackInfoForALiveStationAndForAnAsset
        // installs, so it does not affect later tests.
        DataSource.reset();
    }

    /**
     * Opens the screen from home and waits for its list (the m3u expands into two more rows) and
     * for the first station, which a fresh launch plays.
     */
    private void open() throws Exception {
        show();
        playing(0);
    }

    /**
     * Opens the screen without waiting for playback, which
     * aFreshLaunchLeavesAnotherScreensPlaybackAlone needs.
     */
    private void show() throws Exception {
        radio = host.start(AppHost.RADIO93942);
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Waits for exactly four rows; a list of any other size keeps the loop waiting.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    /** The row's view, once the list is laid out after its last change. */
    private View row(int row) throws Exception {
        // Requires a view at the position and that this view's adapter position is the row, so a
        // view left from before a list change is not returned.
        host.runUntil(() -> list.getLayoutManager().findViewByPosition(row) != null
                && list.getChildAdapterPosition(list.getLayoutManager().findViewByPosition(row)) == row);
        return list.getLayoutManager().findViewByPosition(row);
    }

    private void tap(int row) throws Exception {
        // After the click, waits until this row is the one playing, so tests can go straight to
        // assertions.
        row(row).performClick();
        playing(row);
    }

    private void playing(int row) throws Exception {
        // The playlist id must be this screen's class name; a playlist started by another screen
        // at the same index and playing would not pass.
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getPlaylist().getCurrentIndex() == row
                && Radio93942.class.getName().equals(host.audioService.getPlaylist().id));
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Goes through the shadow activity's menu handling, so the screen's own options menu gets
        // the selection.
        shadowOf(radio).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu's entry with this title. */
    private void contextMenu(int row, String entry) throws Exception {
        row(row).performLongClick();
        // The long press shows an AlertDialog whose ListView lists the entries; each entry whose
        // text equals the wanted title is clicked.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        host.run();
    }

    /** Closes the dialog shown, asks for the row's track info and waits for its dialog. */
    private Dialog trackInfo(int row) throws Exception {
        // Dismisses the latest dialog, if any, so a dialog left from an earlier call is closed
        // before the context menu opens.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        contextMenu(row, "Track info");
        // Waits until the dialog shows and its title_text exists, meaning the info content has
        // been inflated.
        host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String sharedText() {
        // Takes the next started activity, so successive calls return the shares in the order they
        // were made.
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListAppearsAndTheFirstStationPlaysOnAFreshLaunch() throws Exception {
        open();
        assertEquals("Mivorio Two", text(row(0).findViewById(R.id.title)));
        assertEquals("Mivorio Chime", text(row(1).findViewById(R.id.title)));
        assertEquals("Mivorio Two", text(radio.findViewById(R.id.track_title)));
    }

    @Test
    public void aFreshLaunchLeavesAnotherScreensPlaybackAlone() throws Exception {
        // Another screen's playback is started first and its screen destroyed, leaving the service
        // playing Radio93940's playlist.
        host.start(AppHost.RADIO93940);
        host.runUntil(() -> host.audioService.isPlaying());
        host.screen.pause().stop().destroy();
        show();
        host.wait(Duration.ofSeconds(2));
        // Two seconds after this screen appears, the service still plays the other screen's
        // playlist, checked through its id.
        assertTrue(host.audioService.isPlaying());
        assertEquals(Radio93940.class.getName(), host.audioService.getPlaylist().id);
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        open();
        tap(1);
        // tap already waited for row 1 to play; the title label may update after that, so it is
        // awaited separately.
        host.runUntil(() -> text(radio.findViewById(R.id.track_title)).equals("Mivorio Chime"));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        open();
        tap(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        playing(0);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("No track", text(radio.findViewById(R.id.track_title)));
    }

    @Test
    public void repeatModesAndShuffleFromTheOptionsMenu() throws Exception {
        open();
        tap(0);
        Playlist played = host.audioService.getPlaylist();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, played.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, played.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, played.repeatMode);
        menu(R.id.shuffle_mode_on);
        // Shuffle is checked through the service's getShuffleMode, while repeat is read from the
        // playlist instance kept above.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        AppHost.assertIndicatorsStepOn(radio, played);
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void refreshReExpandsThePlaylistWithTheSpinnerShownThenRemoved() throws Exception {
        open();
        // Held to show, after refreshing, that the list was rebuilt with a new first item object
        // even though the count stays four.
        Object first = ((AudioListAdapter) list.getAdapter()).getItem(0);
        View bar = radio.getWindow().getDecorView();
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // Checked right after the click, before the host runs, so the spinner is added
        // synchronously.
        assertNotNull(bar.findViewById(R.id.action_progress));
        host.runUntil(() -> bar.findViewById(R.id.action_progress) == null);
        assertEquals(4, list.getAdapter().getItemCount());
        assertNotSame(first, ((AudioListAdapter) list.getAdapter()).getItem(0));
    }

    @Test
    public void shareFromTheOptionsMenuAndFromARowsContextMenu() throws Exception {
        open();
        // Tapping row 0 makes it the playing track, so the options-menu share names it with its
        // live/2 URL.
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Mivorio Two http://localhost:8765/live/2", sharedText());
        // An asset's path is not shared.
        contextMenu(1, "Share");
        assertEquals("Listening to Mivorio Chime", sharedText());
    }

    @Test
    public void trackInfoForALiveStationAndForAnAsset() throws Exception {
        open();
        // Held open while the live info loads and disconnected afterwards; the status text is
        // expected to begin with one listener.
        HttpURLConnection listener = AppHost.listeners(radio.getString(R.string.station_server));
        Dialog live = trackInfo(0);
        assertEquals("Mivorio Two\n\nStation Server - Test Tone", text(live.findViewById(R.id.title_text)));
        assertTrue(text(live.findViewById(R.id.shoutcast_text)).startsWith("Online\nListeners: 1 (1 unique)\nPeak listeners: 2"));
        listener.disconnect();
        // The asset's tags, read through its file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        ShadowMediaMetadataRetriever.addMetadata("chime", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell");
        Dialog asset = trackInfo(1);
        assertEquals("Mivorio Chime", text(asset.findViewById(R.id.title_text)));
        assertEquals("Bell", text(asset.findViewById(R.id.artist_text)));
        assertEquals("A chime bundled with the app", text(asset.findViewById(R.id.description_text)));
    }

    @Test
    public void aBadStatusPageIsRecordedUnderTheStreamsUrlAndNotFetchedAgain() throws Exception {
        open();
        AtomicInteger fetches = new AtomicInteger();
        // A server with no pages that counts how many requests reach it.
        HttpServer noStatusPage = AppHost.noPages(fetches);
        try {
            ((AudioListAdapter) list.getAdapter()).getItem(0).uri =
                    "http://localhost:" + noStatusPage.getAddress().getPort() + "/live";
            // Track info is asked for twice; each time the title shows only the station name, and
            // a single fetch in total shows that the failure is remembered for that URL.
            assertEquals("Mivorio Two", text(trackInfo(0).findViewById(R.id.title_text)));
            assertEquals("Mivorio Two", text(trackInfo(0).findViewById(R.id.title_text)));
            assertEquals(1, fetches.get());
        } finally {
            noStatusPage.stop(0);
        }
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Only a toast with this text is expected, even though a station is playing.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeLabelCountsWhilePlayingAndBlinksWhilePaused() throws Exception {
        open();
        tap(0);
        host.wait(Duration.ofSeconds(3));
        // After three seconds of playback the label reads 0:03 in m:ss form.
        assertEquals("0:03", text(radio.findViewById(R.id.time_current)));
        click(R.id.pause);
        View time = radio.findViewById(R.id.time_current);
        host.assertBlinks(time);
    }

    @Test
    public void theStateSurvivesARotation() throws Exception {
        open();
        tap(0);
        // The asset's info dialog is left open so the rotation must restore it; afterwards the
        // latest dialog still shows the chime's title.
        trackInfo(1);
        radio = host.rotate();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The recreated screen's adapter is attached later, so the test waits for it and for all
        // four rows.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Mivorio Two", text(radio.findViewById(R.id.track_title)));
        assertEquals("Mivorio Chime", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
    }
}
