/*
 * Drives the Radio93957 screen under Robolectric through AppHost, which starts it, runs posted
 * work until a condition holds and exposes the audio service behind it. Before each test the
 * screen is launched, its recycler must show five rows and the first station must play; after each
 * test the host is closed. Helpers lay out the list to reach a row, click views and then run
 * pending work, pick entries from a row's context menu, read the latest share intent and wait for
 * the track-info dialog. The tests check playback, the options menu, sharing, track info, the time
 * display, a reopening from the home screen and a rotation against the two station URIs below.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Radio93957 started from the home screen on its own stations: a live stream, a remote file, a
 * playlist that the screen's manager expands into two more live streams, and an asset.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio93957Test {
    /**
     * Both URIs are on port 8765, the station server's default base; LIVE is the first row's
     * stream and NEWS is the second row's remote file.
     */
    private static final String LIVE = "http://localhost:8765/live/2", NEWS = "http://localhost:8765/files/news.wav";
    /**
     * JUnit builds a new instance for each test, so every test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Reassigned by the rotation test, because the rotated screen is a new activity.
     */
    private Radio93957 radio;
    /**
     * Set by awaitList, and set again after a rotation because the new activity has its own
     * recycler.
     */
    private RecyclerView list;

    public Radio93957Test() throws Exception {
    }

    /** The manager finds no saved list and the screen has it expand the stations; the first plays. */
    @Before
    public void launch() throws Exception {
        radio = host.start(AppHost.RADIO93957);
        awaitList();
        // Waiting for playback means the tests below start with the first station already playing.
        host.runUntil(() -> host.audioService.isPlaying());
    }

    /**
     * Looks the recycler up again on each call, so it also works for the activity built after a
     * rotation.
     */
    private void awaitList() throws InterruptedException {
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The null check comes first because the recycler may have no adapter yet; the wait ends
        // only at a count of exactly five rows.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    /** The screen is closed too: LocalBroadcastManager outlives the test, and its receivers would hear later tests. */
    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Casts the found view to TextView, so an id that is missing or names another kind of view
     * throws instead of returning text.
     */
    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView creates view holders only when it is laid out, so the list is measured and
     * laid out first; otherwise findViewHolderForAdapterPosition can return null and itemView
     * throws.
     */
    private View row(int position) {
        // The plain ints carry no MeasureSpec mode bits, so they measure as UNSPECIFIED with those
        // sizes.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        // Running the host after the click lets whatever the click posted take effect before the
        // caller checks the screen.
        host.run();
    }

    /** Long-presses the row and chooses the entry of its context menu. */
    private void chooseFromRowMenu(int position, String entry) {
        // The long click opens the row's context menu as an AlertDialog, which is then the latest
        // dialog.
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their displayed text; if none equals entry, nothing is clicked
        // and no error is raised.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(entries).performItemClick(i);
            }
        }
        host.run();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so two shares in a row are read one after
        // the other; if no activity was started, share is null and getAction throws.
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Shows the track info of the row and returns the dialog once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        chooseFromRowMenu(position, "Track info");
        // The flag shows the dialog was requested, and a null trackInfoTask shows its lookup has
        // finished.
        host.runUntil(() -> radio.showingTrackInfo && radio.trackInfoTask == null);
        // One more run processes what the finished lookup left pending before the latest dialog is
        // read.
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListAppearsAndTheFirstStationPlaysOnAFreshLaunch() {
        // Rows 0, 1 and 4 are the live stream, the remote file and the asset.
        assertEquals(List.of("Mivorio Two", "News", "Studio Chime"),
                List.of(text(row(0), R.id.title), text(row(1), R.id.title), text(row(4), R.id.title)));
        // Index 2 holds live/1, one of the streams that the playlist was expanded into.
        assertEquals("http://localhost:8765/live/1", host.audioService.getPlaylist().getItem(2).uri);
        // After launch, the first row (live/2) is playing and its title fills the now-playing
        // view.
        assertEquals(LIVE, host.audioService.getCurrentItem().uri);
        assertEquals("Mivorio Two", text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingAStationPlaysIt() throws Exception {
        row(1).performClick();
        host.runUntil(() -> host.audioService.isPlaying() && NEWS.equals(host.audioService.getCurrentItem().uri));
        assertEquals("News", text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playPauseAndStop() throws Exception {
        // Pausing swaps the buttons: play becomes visible and pause goes; playing again hides
        // play.
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        host.runUntil(() -> host.audioService.isPlaying());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        host.runUntil(() -> host.audioService.isStopped());
        // After stop, the now-playing title falls back to the no_track string.
        assertEquals(radio.getString(R.string.no_track), text(radio.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void repeatModesAndShuffleFromTheOptionsMenu() {
        // The playlist is read once; the menu choices must change this same object, so its fields
        // show each choice.
        Playlist playing = host.audioService.getPlaylist();
        // Each pair is a menu id and the repeat mode it must set; clickMenuItem returns true only
        // when the screen handled the item.
        for (Object[] choice : new Object[][]{{R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS},
                {R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK}, {R.id.repeat_mode_off, Playlist.RepeatMode.OFF}}) {
            assertTrue(shadowOf(radio).clickMenuItem((Integer) choice[0]));
            assertEquals(choice[1], playing.repeatMode);
        }
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
    }

    /** The options menu is built as the window builds it, so the refresh item can hold the spinner. */
    @Test
    public void refreshReExpandsThePlaylistWithTheSpinnerShownAndRemoved() throws Exception {
        MenuBuilder menu = new MenuBuilder(radio);
        radio.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        Playlist before = host.audioService.getPlaylist();
        // Selecting refresh must put the spinner in the item's action view right away, before any
        // pending work runs.
        assertTrue(radio.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        // The spinner's removal marks the end of the re-expansion, after which the service holds a
        // new playlist object with the same five rows.
        host.runUntil(() -> refresh.getActionView() == null);
        assertNotSame(before, host.audioService.getPlaylist());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatPlaysFromTheMenuAndAStationFromItsRow() {
        shadowOf(radio).clickMenuItem(R.id.share);
        // The menu share formats listening_to with the playing title, then appends a space and the
        // URI.
        assertEquals(radio.getString(R.string.listening_to, "Mivorio Two") + " " + LIVE, sharedText());
        chooseFromRowMenu(1, "Share");
        // The row share puts the title and URI together in the format argument instead, so the two
        // texts differ in where the URI lands.
        assertEquals(radio.getString(R.string.listening_to, "News " + NEWS), sharedText());
    }

    @Test
    public void trackInfoOfTheLiveStationShowsItsStatusPage() throws Exception {
        // Row 0 is the live stream, so its dialog shows the status page: the title joins the
        // station name, a blank line and the song that the page reports.
        View info = trackInfo(0).findViewById(R.id.scrollview);
        String nl = System.lineSeparator();
        assertEquals("Mivorio Two" + nl + nl + "Station Server - Test Tone", text(info, R.id.title_text));
        // Only the first line, the online status, is checked.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(radio.getString(R.string.metadata_status_online) + nl));
        assertEquals("The second live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** The remote file's tags fill the dialog; its title stays the station's own. */
    @Test
    public void trackInfoOfTheRemoteFileShowsItsTags() throws Exception {
        // The shadow retriever returns these tags only for NEWS, so they must be added before the
        // dialog looks them up.
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bulletin");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Newsroom");
        ShadowMediaMetadataRetriever.addMetadata(NEWS, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        View info = trackInfo(1).findViewById(R.id.scrollview);
        // The title field reads News even though a Bulletin tag was added, while artist and year
        // come from the tags.
        assertEquals(List.of("News", "Newsroom", "2024", "The latest news, recorded"), List.of(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.year_text), text(info, R.id.description_text)));
        // A file has no status page and no album tag was added, so both fields are hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    /** The asset has no tags: the dialog shows the station's own title and description. */
    @Test
    public void trackInfoOfTheAssetShowsItsTitleAndDescription() throws Exception {
        // Row 4 is the asset; nothing was registered for it in the shadow retriever.
        View info = trackInfo(4).findViewById(R.id.scrollview);
        assertEquals(List.of("Studio Chime", "A chime bundled with the app"),
                List.of(text(info, R.id.title_text), text(info, R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackOnlySaysThereIsNone() {
        // Even while the first station plays, this item only shows the no_current_track toast.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.goto_current_track));
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTimeCountsWhilePlayingAndBlinksWhilePaused() throws Exception {
        View time = radio.findViewById(R.id.time_current);
        // The host advances three seconds, so the counter reads 0:03 in m:ss form.
        host.wait(Duration.ofSeconds(3));
        assertEquals("0:03", ((TextView) time).getText().toString());
        click(R.id.pause);
        host.runUntil(() -> host.audioService.isPaused());
        host.assertBlinks(time);
    }

    /**
     * Reopened from the home screen while a station plays, the screen leaves it playing, also when
     * its saved list comes in before the service connection, as it may on a device.
     */
    @Test
    public void reopeningWhileAStationPlaysKeepsItWhenTheListComesBeforeTheService() throws Exception {
        // A station other than the first is chosen, so a restart of the first row on reopening
        // would show up.
        row(1).performClick();
        host.runUntil(() -> host.audioService.isPlaying() && NEWS.equals(host.audioService.getCurrentItem().uri));
        // The old screen goes through pause, stop and destroy, and its leftover work is run.
        host.screen.pause().stop().destroy();
        host.run();
        // Clicking the home screen's item at position RADIO93957 produces the intent that the new
        // screen is built from.
        Activity home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, AppHost.RADIO93957, AppHost.RADIO93957);
        // Only create() and start() are run; nothing idles the main looper until the host runs
        // below.
        host.screen = Robolectric.buildActivity(Radio93957.class, shadowOf(home).getNextStartedActivity()).create().start();
        // the manager reads the saved list; the connection that start() posted waits on the main looper
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            host.service(started.getComponent().getClassName()).onStartCommand(started, 0, 0);
        }
        RecyclerView reopened = (RecyclerView) host.screen.get().findViewById(R.id.recycler);
        // Polls every 10 ms until the recycler has an adapter, and fails once 30 seconds have
        // passed.
        for (long end = System.currentTimeMillis() + 30_000; reopened.getAdapter() == null; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            // sendBroadcastSync delivers PLAYLIST_SAVED on this thread, so the list reaches the
            // screen before the main looper runs the connection.
            LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(
                    new Intent("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        }
        // Only now does the pending connection run; the station chosen earlier must still be the
        // one playing.
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(NEWS, host.audioService.getCurrentItem().uri);
    }

    /** Under Robolectric managed dialogs are not saved, so the dialog's restored fields are checked. */
    @Test
    public void theStateSurvivesARotation() throws Exception {
        // The second row is played so the check after rotation can tell it apart from the first
        // row, which launch plays.
        row(1).performClick();
        host.runUntil(() -> host.audioService.isPlaying() && NEWS.equals(host.audioService.getCurrentItem().uri));
        // The dialog is opened for row 0 while row 1 plays, so the saved fields hold the live
        // station's lookup.
        trackInfo(0);
        // Saved before rotating so they can be compared with the new activity's values.
        String title = radio.trackTitle, status = radio.trackShoutcast;
        // rotate() returns the new activity, whose list must then be awaited again.
        radio = host.rotate();
        awaitList();
        assertEquals(NEWS, host.audioService.getCurrentItem().uri);
        assertEquals("News", text(radio.getWindow().getDecorView(), R.id.track_title));
        assertTrue(radio.showingTrackInfo);
        assertEquals(List.of(title, status), List.of(radio.trackTitle, radio.trackShoutcast));
    }
}
