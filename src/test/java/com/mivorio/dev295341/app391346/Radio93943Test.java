/*
 * Robolectric tests for the Radio93943 screen through AppHost; its list is expanded by a playlist
 * manager service and saved after expanding. Each test opens the screen with open, which waits for
 * five rows and for playback together. Options are built on a RoboMenu and selected through
 * onOptionsItemSelected, so a test can assert whether the screen handled an item; context-menu
 * entries are clicked by index in the long-press AlertDialog. The last test writes a file that is
 * no playlist and drives the manager with a load intent before opening the screen.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;

/**
 * Radio93943 started from the home screen on its own stations: an asset, a recorded show, a live
 * stream and a playlist that the screen's manager expands into two more live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio93943Test {
    /**
     * Built in the field initializer, which may throw a checked exception; Java then requires
     * every constructor to declare it.
     */
    private final AppHost host = new AppHost();
    private Radio93943 radio;
    private RecyclerView list;

    /**
     * Present only to declare the checked exception the host field's initializer can throw.
     */
    public Radio93943Test() throws Exception {
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Opens the screen: the manager finds no saved list, expands the stations, the first plays. */
    private void open() throws Exception {
        radio = host.start(AppHost.RADIO93943);
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Row count and playback are awaited together, since both follow the manager's expansion
        // and the first station's start.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
                && host.audioService.isPlaying());
    }

    /** The options menu as the window builds it. */
    private Menu menu() {
        // A Robolectric fake menu for the screen to inflate its options into.
        Menu menu = new RoboMenu(radio);
        radio.onCreateOptionsMenu(menu);
        return menu;
    }

    private boolean select(Menu menu, int id) {
        // Returns the screen's answer, letting tests check which items it claims as handled.
        boolean handled = radio.onOptionsItemSelected(menu.findItem(id));
        host.run();
        return handled;
    }

    /** Long-presses a row and chooses an entry of its context menu (0 track info, 1 share). */
    private void contextMenu(int position, int entry) {
        // Fails if the row does not handle the long press, as no context dialog would appear then.
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        host.run();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        host.run();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.run();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track-info dialog and gives its view. */
    private View trackInfo() throws InterruptedException {
        // Waits on the screen's flag only, so a flag still set from an earlier dialog would let
        // this return early; the test below cancels the first dialog for that reason.
        host.runUntil(() -> radio.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void theExpandedListAppearsAndTheFirstStationPlaysOnAFreshLaunch() throws Exception {
        open();
        // The first row is the asset, given by a plain file name, not a URL.
        assertEquals("chime.wav", host.audioService.getCurrentItem().uri);
        assertEquals("Studio Chime", text(radio.getWindow().getDecorView(), R.id.track_title));
        // Index 4 is the second stream the playlist expanded into, the last row.
        assertEquals("http://localhost:8765/live/2", host.audioService.getPlaylist().getItem(4).uri);
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        open();
        // Row 1 is the recorded show; the wait passes once its URL is the one playing.
        list.getLayoutManager().findViewByPosition(1).performClick();
        host.runUntil(() -> host.audioService.isPlaying()
                && host.audioService.getCurrentItem().uri.endsWith("/files/evening.wav"));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        open();
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // While paused, play shows and pause is hidden.
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        host.runUntil(() -> host.audioService.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);
        host.runUntil(() -> host.audioService.isStopped());
        // After stop, play shows again.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatModesAndShuffleFromTheOptionsMenu() throws Exception {
        open();
        Menu menu = menu();
        Playlist playing = host.audioService.getPlaylist();
        assertTrue(select(menu, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        assertTrue(select(menu, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertTrue(select(menu, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
        // Unlike the repeat items, the shuffle items leave the answer to the base screen.
        assertFalse(select(menu, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        // The result is not checked for this item, only the mode it leaves.
        select(menu, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        AppHost.assertIndicatorsStepOn(radio, playing);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndThePlayingStationKeepsItsPlace() throws Exception {
        open();
        // Row 2 is the live station on live/1.
        list.getLayoutManager().findViewByPosition(2).performClick();
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getCurrentItem().uri.endsWith("/live/1"));
        MenuItem refresh = menu().findItem(R.id.refresh);
        Playlist before = host.audioService.getPlaylist();
        radio.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        // Refreshing replaces the service's playlist with a new one.
        assertNotEquals(before, host.audioService.getPlaylist());
        assertEquals(5, list.getAdapter().getItemCount());
        // The playing station keeps index 2 in the new playlist, and its row stays activated.
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(list.getLayoutManager().findViewByPosition(2).isActivated());
        // When the track ends, the next row plays.
        host.wait(Duration.ofSeconds(60));
        host.runUntil(() -> host.audioService.isPlaying() && host.audioService.getPlaylist().getCurrentIndex() == 3);
        // Row 3 may be outside the laid-out views, so the list is scrolled and run before the row
        // is looked up.
        list.scrollToPosition(3);
        host.run();
        assertTrue(list.getLayoutManager().findViewByPosition(3).isActivated());
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARowsContextMenu() throws Exception {
        open();
        // The playing asset is shared by its title only: its path means nothing elsewhere.
        select(menu(), R.id.share);
        assertEquals("Listening to Studio Chime", sharedText());
        // Entry 1 of row 2's context menu shares that live station with its URL.
        contextMenu(2, 1);
        assertEquals("Listening to Mivorio One http://localhost:8765/live/1", sharedText());
    }

    @Test
    public void trackInfoForALiveStationAndForAnAsset() throws Exception {
        open();
        // Entry 0 of row 2 opens the live station's track info.
        contextMenu(2, 0);
        View info = trackInfo();
        assertEquals("Mivorio One\n\nStation Server - Test Tone", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
        // Cancelling clears showingTrackInfo, so the next trackInfo wait needs a new dialog to set
        // the flag again.
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        assertFalse(radio.showingTrackInfo);

        // Row 0 is the asset; its info shows the title and description, with the status text
        // hidden.
        contextMenu(0, 0);
        info = trackInfo();
        assertEquals("Studio Chime", text(info, R.id.title_text));
        assertEquals("A chime bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() throws Exception {
        open();
        // The screen reports the item as handled and only shows the toast.
        assertTrue(select(menu(), R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeCountsWhilePlayingAndBlinksWhilePaused() throws Exception {
        open();
        // Taken once; the same view is read at 0:03 and then checked for blinking after the pause.
        View time = radio.findViewById(R.id.time_current);
        host.wait(Duration.ofSeconds(3));
        assertEquals("0:03", ((TextView) time).getText().toString());
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        host.assertBlinks(time);
    }

    @Test
    public void theListPlaybackAndTrackInfoSurviveARotation() throws Exception {
        open();
        // The live station's info dialog is left open across the rotation.
        contextMenu(2, 0);
        trackInfo();
        radio = host.rotate();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The screen loads the list its manager saved after expanding.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertTrue(host.audioService.isPlaying());
        // After rotation the flag is set again and the dialog shows the live station's title and
        // status header.
        assertEquals("Mivorio One\n\nStation Server - Test Tone", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void aSavedListThatIsNoPlaylistDoesNotKeepTheNextStartFromShowingTheList() throws Exception {
        // The manager is asked to load (as the audio service may ask it) a file that is no
        // playlist: the load fails without an exception.
        try (OutputStream out = host.app.openFileOutput("Radio93943_playlist.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        boolean[] notLoaded = {false};
        // The filter also carries CATEGORY_DEFAULT so that a broadcast sent with that category
        // still matches it.
        IntentFilter filter = new IntentFilter(
                "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded[0] = true;
            }
        }, filter);
        // Starts the manager directly with a load intent for the bad file, as the audio service
        // may do.
        host.app.startService(Radio93943_PlaylistManager.createLoadIntent(host.app, "Radio93943_playlist.json"));
        // Waits for the not-loaded broadcast, showing the failure was reported and not thrown.
        host.runUntil(() -> notLoaded[0]);
        // open must still reach five rows and playback, so the bad saved file does not keep the
        // list from showing.
        open();
    }
}
