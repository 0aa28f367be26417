package com.mivorio.dev295341.app391346;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as both adapter callbacks; updateList
 * passes this activity to AudioListAdapter in all three listener slots, so row taps reach
 * onTrackSelected and long presses reach onTrackMenu.
 */
public class Radio93957 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared static helper; isParentReachable asks it whether a parent screen can be reached,
     * passing this activity and a style key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Dialog id for the finished track info dialog; showTrackInfo shows it once the fetched data
     * is stored in the track fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; showing it is what starts the info fetch,
     * because onPrepareDialog launches the task for gettingTrackInfo.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it, and it cannot collide with the permission request codes 1 to 3.
     */
    private static final int REQUEST_GRANT_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet chosen; onCreate replaces it with AppInfo.getDefaultValue, and the share
     * fallback passes it to AppInfo.getName.
     */
    int accentColor = -1;

    // Request types for pending permission requests; they are also the context menu groups
    private static final int REQUEST_TYPE_NONE = -1;
    /**
     * These values serve both as context menu group ids in onTrackMenu and as permission request
     * codes in setSoundWithPermission, so onRequestPermissionsResult can map a grant straight back
     * to the sound type.
     */
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;
    /**
     * The pair remembers which sound type and track position the user picked while the flow leaves
     * the activity for the settings screen or a permission prompt; every finishing or cancelling
     * path resets it to NONE and -1.
     */
    private int pendingRequestType = REQUEST_TYPE_NONE;
    private int pendingRequestValue = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queueing another.
     */
    private Toast toast = null;

    // Theme colors
    private int toolbarColor;  // Set in onToolbarSwatchReady.
    /**
     * Tint for the control icons and the title and time text; applyColor overwrites it from the
     * toolbar theme or from the body text color it is given.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Alternative tint derived from themeColor by ThemeAttributes.getAltColor; it falls back to
     * themeColor itself when the toolbar theme cannot be resolved.
     */
    private int themeColorAlt = 0xdfffffff;
    private boolean serviceBound = false;  // true when service is bound
    /**
     * Set before bindService is called so that onStart does not bind a second time while the
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;  // true once bindService() has been called

    // Include Ringtone in context menu if true and telephony is available
    private boolean ringtoneAllowed = false;

     // true to include Notification sound in context menu
    private boolean notificationAllowed = false;

    // true to include Alarm sound in context menu
    private boolean alarmAllowed = false;

    // true to include Share in context menu
    private boolean shareAllowed = true;

    // true to include Share in options menu
    private boolean showShareAction = true;

    /**
     * Lazily looked up by setTimeText; the blinker and positionUpdater both act on it.
     */
    private TextView timeView;
    /**
     * Cache for the title view; playTrack and onStop null it, and updateNowPlaying only rewrites
     * the title while it is null, so clearing it forces the next refresh to set the title again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Only resetProgress looks this view up; onStop drops it, and until it is found again position
     * updates fall back to updating the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Phase flag for the blinker runnable; each run shows the time when it is true, hides it when
     * it is false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; track-info
     * results are posted here before any dialog is touched.
     */
    private final Handler handler = new Handler();

    /**
     * Background cache-state pass; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSync;
    private View trackInfoView;
    /**
     * The track* fields hold the text of the track info dialog: setTrackInfo fills them,
     * onPrepareDialog shows them, and the instance state bundle keeps them across recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; it is saved from the live view,
     * restored by a posted scrollTo, and reset to 0 for every new info result.
     */
    int trackInfoScrollY;
    String trackTitle;
    /**
     * Track whose info is being fetched; it is set before the progress dialog is shown, read by
     * onPrepareDialog, saved as a Parcelable, and cleared once info is shown or the fetch is
     * cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task that is currently fetching track info; onDestroy and the progress dialog's cancel
     * listener cancel it with interruption allowed.
     */
    InfoTask trackInfoTask;
    /**
     * Stream URI whose status page last failed; isNewBadHtml compares against it so that a live
     * stream whose page already failed gets an empty result instead of another download, and the
     * value is kept in the instance state.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are registered in onStart only while their field is null and
     * unregistered and nulled in onStop, so each one is registered at most once per started
     * period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCallback cacheCallback;
    private AudioService audioService;  // A service that interacts with the BroadcastReceiver to update the UI
    /**
     * Set and cleared only by cacheServiceConnection.
     */
    private boolean cacheServiceBound;

    // True if the playlist can be expanded and refreshed.
    private boolean playlistExpandable;

    // Set while the activity is being retained across a configuration change.
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none; whichever
     * of onServiceConnected or updateList first sees a bound service consumes it once and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until cacheServiceConnection connects; most cache actions call it directly when present
     * and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    // Shows the tracks.
    protected RecyclerView recyclerView;
    /**
     * Used by updateList to scroll back to the saved index and by saveListIndex to read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null whenever the options menu has not been created or the refresh item was removed;
     * updateRefreshItem and hideRefresh act on the item only when it exists.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * applies it later, and it is saved under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and is saved
     * in the instance state.
     */
    private boolean needRefresh;
    /**
     * True only for a fresh launch that did not come from a notification; the first bound pass
     * through onServiceConnected or updateList clears it.
     */
    private boolean playFirstTrack;
    /**
     * True while the info dialog is open; it is cleared by the dialog's OK button and its cancel
     * listener, and it gates what onPrepareDialog fills in and what onSaveInstanceState captures.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; when the service already holds the same playlist it is replaced by
     * the service's instance, so both share the current index and state.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, even when the view was missing; it is saved and restored,
     * and the Stopped handling compares it with the no_track string.
     */
    private String statusText;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private static boolean isPodcast() {
        return false;
    }

    private static boolean isRadio() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Its result is passed to setResumeEnabled, so resume stays disabled whenever this screen
     * hands a playlist to the service.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Every playlist loaded or expanded through the manager gets this repeat mode, so after a load
     * repeat is OFF whatever was chosen earlier.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the service is bound and is holding a playlist that isSamePlaylist accepts as
     * this one; the broadcast receiver, the prev/next buttons and updateNowPlaying use it to tell
     * whether the service is playing this screen's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony; the result is false only when the
     * reported phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the write-settings grant does not exist as a runtime permission, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void updateControls(boolean playing) {
        // The pause button replaces play only when the service is playing this screen's playlist;
        // for example, if the service plays another screen's list, the play button stays visible
        // even while audio is playing.
        boolean showPause = playing && isPlayingPlaylist();

        // Buttons are looked up on first use and cached, because this can run from a broadcast
        // before onCreate's own lookups have found them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION value of -1, are ignored so that
        // no invalid index reaches the playlist.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio93957");
    }

    @Override
    public void onTrackMenu(ContextMenu menu, int position) {
        // Every menu item uses its group id as the action and its item id as the track position;
        // onContextItemSelected reads both back, with group 6 for info and group 4 for share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the item exists; a missing item still gets the
                // sound and share entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check that
            // setSoundFromPlaylist repeats when the entry is chosen.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(REQUEST_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the static helper with the style key
        // it expects.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Return true if this activity has a Toolbar.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout contains the music_controls ViewStub that onCreate inflates with
        // the radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the layout's ad container once the delayed ad load fires.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        // -1 means no swatch was found; the previous toolbarColor and the controls background are
        // then left unchanged.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The body text color is applied either way; applyColor treats -1 as a request to read the
        // color from the toolbar theme.
        applyColor(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // In-activity ServiceConnection to AudioService. Triggers UI updates.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef may yield null, so
            // later steps check audioService again.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            isRadio();
            // Refreshes the title, time and buttons now that the service can be queried.
            updateNowPlaying();

            // Brings back the blinking time display when the service was left paused on this
            // playlist.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            // Give the service the playlist, or get the playlist from the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's one, so the
                // service is primed without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty service playlist. Give it the activity playlist
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value that every service intent from this activity
                    // carries.
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(usesAudioCache());
                }
                else {
                    // When the service already plays this playlist, the activity adopts the
                    // service's instance so that index and state changes made by the service show
                    // in the list, and the adapter is pointed at that instance; a different
                    // playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The playlists match; use the service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(usesAudioCache());
                        usesAudioCache();

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                usesAudioCache();

                // A requested track always starts here, even if the service is busy, and it also
                // cancels the play-first behaviour.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    // The first track starts only when the service is stopped or paused on a
                    // different playlist; if it is paused on this playlist, the pause is kept.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder, marks it bound, points it at the shared
            // cache file and then preloads this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Radio93957_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache callback is dropped along with the connection.
            cacheCallback = null;
            usesAudioCache();
        }
    };

    // In-activity BroadcastReceiver for AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from AudioService for state, position, now-playing text and
            // errors, updating only views that exist.
            String action = intent.getAction();
            // Broadcasts that arrive while the service plays another playlist are ignored
            // entirely, so this screen never shows another list's progress.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState
                // name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(playerStateName);
                switch (newState) {
                    // Preparing shows the pause button at once and resets the bar and time to zero
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // A no_track message is kept on Stopped; any other title is blanked.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPodcast();
                        isRadio();
                        updateNowPlaying();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so that row indicators follow the
                // new state; recyclerView is expected to exist from onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is used only if resetProgress has already found it; otherwise the
                // position goes to the time text alone.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    isRadio();
                    int seekPos = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // An empty or missing text becomes the no_track string; a non-empty text is
                // blanked when the service is stopped and a real title is showing, which matches
                // the Stopped branch.
                String text = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app391346.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast with no message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // In-activity BroadcastReceiver for SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts; the playlist itself is read from the manager's
     * static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlayer must be decided before playlist is replaced below. isSamePlaylist
                // compares the service playlist with the playlist this activity had, and
                // afterwards it would compare with the loaded one.
                boolean keepPlayer = false;
                // keepPlayer is true when the service has no playlist or is playing the one this
                // activity had before the load.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    keepPlayer = true;
                }

                // Modes are captured before the replacement, because getShuffleMode reads the
                // current playlist first; the loaded playlist thus inherits the shuffle mode in
                // use.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and list untouched.
                Playlist loaded = Radio93957_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is rebuilt, so the current index
                    // copied from the service is already set when the adapter redraws.
                    syncServicePlaylist(playlist);

                    updateList();

                    // Writing the loaded playlist back keeps the file current for the next launch.
                    savePlaylistFile();

                    // Once keepPlayer was decided, the service is given the new instance even if
                    // syncServicePlaylist returned early for a non-matching playlist.
                    if (keepPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    isRadio();
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                    usesAudioCache();
                }
            }
            else if ("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved playlist makes the activity rebuild it from the
                // resource arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch but does not save here, since expandPlaylist asked the
                // manager to save after expanding, and it stops the refresh spinner even when no
                // playlist came back.
                boolean keepPlayer = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    keepPlayer = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio93957_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();

                    if (keepPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                hideRefresh();
            }
            else if ("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by stopping the spinner; loading and
                // saving errors are absorbed. An unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * On return from the write-settings screen the grant is checked with canWriteSettings rather
     * than read from resultCode; if the grant is there and a sound request is pending, the flow
     * continues to the storage permission step, and otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GRANT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != REQUEST_TYPE_NONE && pendingRequestValue != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestValue);
                }
            }
            else {
                pendingRequestType = REQUEST_TYPE_NONE;
                pendingRequestValue = -1;
            }
        }
        // The superclass always sees the result as well, including for this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each control sends an intent to the service's own action; prev and next fall back to
        // moving the local selection when the service is not playing this list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play always hands this playlist to the service, so it switches the
                    // service over from any other screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or at 0 when there is no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio93957");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With this list playing, the service moves to the previous track; otherwise only
                // the highlighted item moves and the list is redrawn, with no playback started.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist
                // the cycle starts from OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /*
     * Called when the user selects a context menu item for a track.
     * Returns true when the selection is handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions set by onTrackMenu; an id of -1 skips the track handling
        // and goes straight to the superclass.
        if (item.getItemId() != -1) {
            int id = item.getGroupId();
            // Live and non-live tracks take the same path here; onPrepareDialog for the progress
            // dialog decides how the info is fetched.
            if (id == 6) {
                // Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(item.getItemId());
                    if (trackItem != null) {
                        if (!trackItem.source.isLive()) {
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else {
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            }
            // For groups 1 to 3, a granted write-settings permission goes straight to the storage
            // permission step, and otherwise the settings screen is requested first; each entry is
            // acted on only if its allowed flag is still set.
            switch (item.getGroupId()) {
                case REQUEST_TYPE_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_RINGTONE, item.getItemId());
                        }
                        else {
                            requestWriteSettings(REQUEST_TYPE_RINGTONE, item.getItemId());
                        }
                        return true;
                    }
                    // A break from this switch falls to the return true at the end, so every
                    // listed group is consumed here; only unlisted groups reach the superclass.
                    break;

                case REQUEST_TYPE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_NOTIFICATION, item.getItemId());
                        }
                        else {
                            requestWriteSettings(REQUEST_TYPE_NOTIFICATION, item.getItemId());
                        }
                        return true;
                    }
                    break;

                case REQUEST_TYPE_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_ALARM, item.getItemId());
                        }
                        else {
                            requestWriteSettings(REQUEST_TYPE_ALARM, item.getItemId());
                        }
                        return true;
                    }
                    break;

                // The share text comes from getListeningText and falls back to listening_to with
                // the app name; a missing track or playlist shows an error toast and sends
                // nothing.
                case 4:
                    if (shareAllowed) {
                        int stringId = -1;
                        String trackText = "";
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item.getItemId());
                            if (track != null) {
                                trackText = getListeningText(track);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                stringId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            stringId = R.string.error_no_playlist;
                        }
                        if (stringId != -1) {
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                            return true;
                        }
                    }
                    break;

                // Download and play works only for downloadable, non-live tracks. The play intent
                // that fires after the download carries the track index, the player type, the
                // playlist id, the manager's action prefix and the title, plus a PendingIntent
                // that reloads the saved playlist file first.
                case 11:
                    if (playlist != null) { // Download and Play
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // Fresh ids from IdGenerator serve as PendingIntent request codes, so
                            // each download gets its own pending intent instead of matching an
                            // earlier one with an equal intent.
                            int notificationKey = IdGenerator.nextId();

                            Playlist pl = playlist;
                            String trackTitle = track.title;

                            // This intent is fired once the download is done
                            Intent extendedPlayIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY", null, Radio93957.this, AudioService.class);
                            extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", item.getItemId());
                            extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_ID", pl.id);
                            }

                            // Reload the playlist when the play intent is fired
                            extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_MANAGER_PREFIX", Radio93957_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.TITLE", trackTitle);
                            }

                            Intent requestLoadIntent = Radio93957_PlaylistManager.createLoadIntent(Radio93957.this, "Radio93957_playlist.json");
                            PendingIntent requestLoadPending = PendingIntent.getService(Radio93957.this, IdGenerator.nextId(), requestLoadIntent, 0);
                            extendedPlayIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_LOAD_INTENT", requestLoadPending);

                            int flags = 0;
                            PendingIntent extendedPlayPending = PendingIntent.getService(Radio93957.this, notificationKey, extendedPlayIntent, flags);
                            if (extendedPlayPending != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the pending play intent asks
                                // AudioCacheService to do the same.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, extendedPlayPending);
                                }
                                else {
                                    Intent download = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                    download.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT", extendedPlayPending);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio93957");
                                return true;
                            }
                            else {
                                Toast.makeText(Radio93957.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Adds the track to the offline download queue; the intent fallback uses the same
                // DOWNLOAD action with AUTOPLAY false and no play intent, and the item is consumed
                // even when the track is not eligible.
                case 12:
                    if (playlist != null) { // Add to offline audio
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            }
                            else {
                                Intent enqueue = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                enqueue.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                enqueue.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", false);
                                startService(enqueue);
                            }
                        }
                    }
                    return true;

                // Removing a queued download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) { // Remove from queue
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15:
                    // Play the track
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio93957");
                    return true;

                // Pause, like the stop and reset actions after it, acts only when the row is the
                // current track of the playlist the service is holding, and resume is disabled
                // first.
                case 16:
                    // Pause the track
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId()));
                        if (isThisPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    // Stop the track
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId()));
                        if (isThisPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);

                            // Tell the audio service to stop
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Resetting progress rewinds the service's track when this row is playing and sets
                // the cached progress to 0; for other rows only the cached progress is reset, and
                // only when the cache service is bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean mustTell = false;
                        boolean isThisPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId()));
                        if (isThisPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumeEnabled(false);
                            audioService.resetTrack();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(item.getItemId()), 0);
                            }
                            mustTell = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(item.getItemId()), 0);
                            mustTell = true;
                        }
                        if (mustTell) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, falling back to a DELETE intent when the cache service
                // is not bound; a null track falls through to the final return true.
                case 19: {
                    // Delete the cached copy of the track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            }
                            else {
                                Intent expungeCache = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                expungeCache.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                startService(expungeCache);
                            }
                            return true;
                        }
                    }
                }
                break;

                default:
                    // Group ids not listed above are left to the superclass.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending sound request, then asks the user whether to open the system screen that
     * grants write-settings access; the answer comes back in onActivityResult under
     * REQUEST_GRANT_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestValue = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package named in this URI.
                            intent.setData(Uri.parse("package:com.mivorio.dev295341.app391346"));
                            startActivityForResult(intent, REQUEST_GRANT_WRITE_SETTINGS);
                            break;

                        // Any button other than positive counts as a refusal and drops the pending
                        // request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = REQUEST_TYPE_NONE;
                            pendingRequestValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = REQUEST_TYPE_NONE;
                    pendingRequestValue = -1;
                }
            }
        );
    }

    /**
     * Records the request, then makes sure the storage write permission is granted before the
     * sound is set. When it is missing, a rationale dialog or a direct request follows, using the
     * sound type as the request code so that onRequestPermissionsResult can finish the job.
     */
    private void setSoundWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestValue = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from pendingRequestType, which was
                                    // set to requestType on entry.
                                    ActivityCompat.requestPermissions(Radio93957.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                    break;

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = REQUEST_TYPE_NONE;
                                    pendingRequestValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = REQUEST_TYPE_NONE;
                            pendingRequestValue = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // With storage permission already granted, the menu's request type is mapped to the
            // matching RingtoneManager type and the pending request is cleared.
            switch (requestType) {
                case REQUEST_TYPE_RINGTONE:
                    setSoundFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_TYPE_NOTIFICATION:
                    setSoundFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_TYPE_ALARM:
                    setSoundFromPlaylist(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = REQUEST_TYPE_NONE;
            pendingRequestValue = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(Radio93957.this);

        setToolbarTitle(R.string.Radio93957_activity_title);

        // Swaps the music_controls stub for the radio controls layout; the buttons looked up below
        // live in that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick; the same lookups also cache the views for
        // updateControls.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Radio93957.this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultValue(this);
        }

        // True when track info was being shown or fetched
        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the info dialog was open or a track was still being
        // fetched, and it shortens the playlist's maximum age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back into the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean clickedNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent can ask for a specific track, and a notification click suppresses
            // the automatic first-track playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            clickedNotification = (intent.getBooleanExtra("fromNotification", false));
        }
        // Play the first track only if not created by a notification
        playFirstTrack = (savedInstanceState == null && !clickedNotification);

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file in the background and the result arrives as a broadcast; otherwise the playlist is
        // built synchronously from resources.
        if (!Radio93957_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93957_track_types, R.array.Radio93957_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, expanding it if it is too old
                needRefresh = true;
                // 0 is passed while the track info dialog was open or being fetched.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent load = new Intent("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.action.LOAD", null, Radio93957.this, Radio93957_PlaylistManager.class);
                load.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93957_playlist.json");
                load.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);
            }
            else {
                // The service is not bound yet and playlist is still null, so getShuffleMode
                // returns SEQUENTIAL here.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio93957.this);
                expander.name = "Radio93957/radio_playlist_391346_295341_93957";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio93957_track_files,
                        R.array.Radio93957_track_titles,
                        R.array.Radio93957_track_descriptions,
                        R.array.Radio93957_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // No service is bound at this point, so autoplay is left for onServiceConnected.
                updateList();
            }
        }
        else {
            // The playlist is being loaded
            if (savedInstanceState == null) {
                // A load already in progress keeps the restored flags after a recreation; only a
                // fresh start recomputes them, and a running expansion shows the spinner again.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio93957_track_types, R.array.Radio93957_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio93957_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Let the volume controls adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColor take the text color from the toolbar theme until a swatch arrives.
        applyColor(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so that its result is not shown after the activity is gone, and
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon; when sharing is off,
        // the item is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) updateRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the menu for its own items.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity creates each managed dialog once and caches it until removeDialog is
        // called, so per-show content is filled in onPrepareDialog instead.
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the dialog is not brought
                                // back after a recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // it is rebuilt for the next request; without a running task, the cancel
                        // only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // No current-track navigation is available on this screen, so the item only shows
                // a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position before the expansion, so updateList can scroll back to
                // it when the new playlist arrives.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio93957");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // Repeat choices from the menu change the mode silently and count as handled only when
            // a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, plus the item's URI when it may be
                // shared; without a ready player it uses the playlist's current item. For a ready
                // player with title T and a shareable item at URI u, the result is the
                // listening_to text for T, a space, then u.
                String textToShare = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUriShareable()) {
                        // Append the track's address
                        if (textToShare.length() > 0) textToShare += " ";
                        textToShare += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = getListeningText(playlist.getCurrentItem());
                }
                // When nothing was found, the share text falls back to listening_to with the app
                // name.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(i);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent only when the service is bound, but the item counts as handled either
            // way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here go to the superclass; its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track whenever the activity leaves the foreground.
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    // Prepare UI elements
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills in the fields stored by setTrackInfo; for the progress
        // dialog, starts the fetch for gettingTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled in when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView titleTxt = trackInfoView.findViewById(R.id.title_text);
                if (titleTxt != null) {
                    // An empty or missing title shows the track_has_no_title placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        titleTxt.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleTxt.setText(trackTitle);
                    }
                }

                // Each optional field shows or hides its heading, divider line and text together,
                // so empty fields leave no blank rows; titleTxt is reused for each field's text
                // view.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                titleTxt = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (titleTxt != null) {
                        titleTxt.setText(trackArtist);
                        titleTxt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (titleTxt != null) titleTxt.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                titleTxt = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (titleTxt != null) {
                        titleTxt.setText(trackAlbum);
                        titleTxt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (titleTxt != null) titleTxt.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                titleTxt = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (titleTxt != null) {
                        titleTxt.setText(trackYear);
                        titleTxt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (titleTxt != null) titleTxt.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                titleTxt = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (titleTxt != null) {
                        titleTxt.setText(trackShoutcast);
                        titleTxt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (titleTxt != null) titleTxt.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                titleTxt = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (titleTxt != null) {
                        titleTxt.setText(trackDescription);
                        titleTxt.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out, so the scroll is not limited by the view's old content
                        // height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (titleTxt != null) titleTxt.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch their status page unless that URI's page already failed, in
                // which case empty info is shown; assets are read through a file descriptor, and
                // other tracks have their metadata read from the URI.
                final AudioItem trackItem = gettingTrackInfo;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            // Read the stream's status page
                            gettingTrackInfo = trackItem;
                            // The stream callback receives this activity and the track, so it can
                            // report back through showTrackInfo.
                            StreamInfoTask task = new StreamInfoTask(new Radio93957_StreamInfoCallback(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                        else {
                            // The status page failed before; do not download it again.
                            showTrackInfo(trackItem, MediaResult.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = trackItem;
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Radio93957_MetadataDisplay(this, trackItem));
                            trackInfoTask = task;
                            try {
                                String url = trackItem.uri;
                                // The asset path is the track URI, prefixed by the playlist's
                                // audio folder when one is set; for folder music and URI a.mp3 the
                                // path is music/a.mp3.
                                String folder = playlist.audioFolder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws if the asset is missing or stored compressed. The
                                // catch then shows the item's own title and description.
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ioex) {
                                // If openFd fails, the fetch state is cleared and a fallback
                                // runnable is posted that shows what the item itself knows.
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio93957_TrackInfoFallback(this, trackItem));
                                }
                            }
                        }
                        else {
                            MetaDataTask task = new MetaDataTask(new Radio93957_MetadataDisplay(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // A null item can reach this point when the progress dialog is shown again
                    // without a pending track; an error runnable is posted and the case is logged.
                    if (handler != null) {
                        handler.post(new Radio93957_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the sound type constants, and pendingRequestValue still holds the track
     * position. An empty or denied result sets no sound, and every code, including ones passed to
     * the superclass, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_TYPE_NOTIFICATION: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_TYPE_ALARM: {
                // If the request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = REQUEST_TYPE_NONE;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the keys that onCreate reads back; the track being fetched is saved only when
        // there is one, so onCreate can tell whether a fetch was under way.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live ScrollView only while the info dialog is
        // showing, so it can be restored exactly.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Null gives false, so a live track with no URI gets empty info instead of a fetch; otherwise
     * the result is true unless this is the URI recorded as failed.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }

        return (!html.equals(lastBadHtml));
    }

    /*
     * Show the track's information.
     */
    void showTrackInfo(final AudioItem item, final MediaResult result) {
        // Clears the fetch state at once, then posts the dialog work to the main thread, because
        // callbacks may arrive from a background task.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog makes it be rebuilt for the next fetch, and the
                    // scroll offset starts at the top for new info.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs whether this URI's status page is marked as failed by the time the info
                    // is shown.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, MediaResult result) {
        // A non-empty result adds the song title under the station title and builds the status
        // lines; for example, station Jazz and song Blue give Jazz, a blank line, then Blue. A
        // status of 0 reads as offline, and any other value as online.
        if (result != null && result != MediaResult.empty()) {
            // The status page has the stream's metadata
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }
            String stationStatus = getString(R.string.metadata_status_offline);
            if (result.status != 0) {
                stationStatus = getString(R.string.metadata_status_online);
            }
            trackShoutcast = stationStatus + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            // Without a result, only the item's own title and description are shown.
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those rows for every
        // result.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service here; it is unbound in onStop
        if (!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and player type 3; onServiceConnected then
            // finishes the setup.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev295341.app391346.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the display with whatever the service, if already bound, reports.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio93957_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // A cache pass still in flight is cancelled so it does not touch the list after the stop.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Unbound when bound or a bind is pending. Both flags are cleared so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // All three receivers are dropped, so broadcasts sent while the activity is stopped are
        // missed; onStart and onServiceConnected refresh the state afterwards.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        // Dropping the cached views forces fresh lookups and a title refresh on the next start.
        titleView = null;
        seekBar = null;

        // Removes the spinner and any pending spinner request.
        hideRefresh();
    }

    /**
     * Builds a share line. Title T with artist A and year Y gives T (A, Y); a shareable URI is
     * added after a space. Without a title, the URI alone is used. An empty result stays empty so
     * the caller can use its own fallback; any other text is wrapped in listening_to.
     */
    private String getListeningText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                trackText = track.title;
                boolean hasArtist = (track.artist != null && track.artist.length() > 0);
                boolean hasAlbum = (track.album != null && track.album.length() > 0);
                boolean hasYear = (track.year != null && track.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += track.artist;
                        if (hasAlbum) {
                            trackText += ", " + track.album;
                            if (hasYear) trackText += ", " + track.year;
                        }
                        else if (hasYear) {
                            trackText += ", " + track.year;
                        }
                    }
                    else if (hasAlbum) {
                        trackText += track.album;
                        if (hasYear) trackText += ", " + track.year;
                    }
                    else if (hasYear) {
                        trackText += track.year;
                    }
                    trackText += ")";
                }
                if (track.isUriShareable()) {
                    if (trackText.length() > 0) trackText += " ";
                    trackText += track.uri;
                }
            }
            else {
                if (track.uri != null && track.uri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then commits it under PLAYLIST_MODE in the shared audio preferences; menu callers pass null,
     * so no toast is shown for them.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Toast for acknowledgement
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the service's mode through its own setter, sets this playlist's field, and commits the
     * mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Toast for acknowledgement
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void applyColor(int bodyTextRgb) {
        // With -1, the color is read from the toolbar theme; if the theme attribute does not
        // resolve, themeColor keeps its previous value.
        if (bodyTextRgb == -1) {
            // No color given: take it from the toolbar theme.
            int toolbarThemeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                bodyTextRgb = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarThemeId));
                themeColor = bodyTextRgb;
            }
        }
        else {
            themeColor = bodyTextRgb;
        }

        // themeColorAlt starts as themeColor and is replaced by the theme's alternative color when
        // the toolbar theme resolves.
        themeColorAlt = themeColor;
        int toolbarThemeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeColorAlt = ThemeAttributes.getAltColor(ThemeAttributes.obtainTheme(this, toolbarThemeId), themeColor);
        }

        // SRC_IN tints only the opaque pixels of each icon, keeping its shape.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reusing one Toast lets rapid toggles replace the visible message instead of stacking
            // toasts.
            if (toast == null) {
                // One toast is reused for all messages
                toast = Toast.makeText(Radio93957.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The chain of checks is external storage mounted, playlist present, valid index, non-live
     * track, and telephony for ringtones; each failure shows its own toast. Only then is
     * SetRingtoneService started with the item, the audio folder and the RingtoneManager type.
     */
    private void setSoundFromPlaylist(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live track cannot be used as any sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent set = new Intent(this, SetRingtoneService.class);
                        set.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_ITEM", item);
                        set.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        set.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(set);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Creates the adapter once, with this activity as every listener, and later only swaps its
     * playlist; it then scrolls to the saved index and, if the service is bound, starts any
     * requested track.
     */
    private void updateList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93957));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is this activity's private file, separate from the shared file of
        // getPrefs.
        if (prefs != null) {
            // The saved index defaults to 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, a requested track starts here only when the service is
            // stopped or paused on another playlist; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            // playFirstTrack is cleared once a bound service has been seen, whether or not a track
            // started.
            playFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs() {
        // This file is shared by name with other audio screens, unlike getPreferences.
        SharedPreferences prefs = Radio93957.this.getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example a single row taller than the screen, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track are saved along with the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void updateNowPlaying() {
        // Acts only when the service is playing this playlist; the title is refreshed only after
        // titleView was cleared.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isPlayerReady()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is available, so the time resets to 0:00.
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                // Starts the once-a-second position updater when playback is running and the time
                // view exists.
                if (isPlaying && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                // No current track. Show starting time
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Sets the current index before reading the track from the adapter; an index with no track
     * leaves the index moved but starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track == null) return;

        if (audioService != null) {
            // The service is handed this playlist and told to play the index, so a track tap takes
            // over from any other screen's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);

            // Tell the audio service to play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            // When the service is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the display; otherwise the display is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, it simply takes the new one. Otherwise the new
        // playlist is handed over only if it matches the service's current one or isSamePlaylist
        // accepts it; in the second case its current index is first aligned with the track the
        // service is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // prepareCompare is called before matches is used.
                Playlist.prepareCompare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept while it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist by
                    // identity, then by URI. For example, a playing URI found at position 2 of the
                    // new list makes 2 the current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so the list shows the
                // same playing or paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's items up to date.
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean playlistChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Without a usable connection, cached files count as missing in the checks below.
                boolean isConnected = NetworkState.canCheckCache();
                boolean isWifi = NetworkState.canAutoDownload();

                if (audioService != null) {
                    boolean currentTrackMatched = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used as the
                    // current track, so no row matches it.
                    AudioItem currentTrack = (currentTrackMatched) ? audioService.getCurrentItem() : AudioItem.none();
                    int listCount = playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean matchesCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.isTracked(key)) {
                                CacheItem cachedItem = audioCacheService.getItem(key);
                                // An item marked cached whose file cannot be confirmed is marked
                                // not saved.
                                if (cachedItem.cached) {
                                    if (!(isConnected && isCachedFileAvailable(cachedItem.fileName))) {
                                        // The file is no longer in cached storage
                                        audioCacheService.setItemSaved(key, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && isCachedFileAvailable(cachedItem.fileName)) {
                                        // The file is now in cached storage
                                        audioCacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // Restart queued downloads if connected to WiFi.
                                CacheItem.CacheState itemState = cachedItem.state;
                                // On WiFi, queued downloadable non-live items are enqueued again.
                                if (isWifi && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else {
                                    // Items no longer played go back to 'Stopped'
                                    boolean hasPlayer = itemState == CacheItem.CacheState.PLAYING ||
                                            itemState == CacheItem.CacheState.STREAMING;
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // service's current track are set back to STOPPED.
                                    if (hasPlayer && (!currentTrackMatched || !matchesCurrentTrack)) {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track's row takes STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused, on every pass.
                            if (currentTrackMatched && matchesCurrentTrack) {
                                boolean isPlaying = audioService.isPlaying();
                                if (isPlaying) {
                                    boolean isStreaming = audioService.isStreaming();
                                    audioCacheService.setItemStatus(key, (isStreaming) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: only check the cached files
                    int listCount = playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.isTracked(key)) {
                                CacheItem cachedItem = audioCacheService.getItem(key);
                                if (cachedItem.cached) {
                                    if (isConnected && isCachedFileAvailable(cachedItem.fileName)) {
                                        // The file is still in cached storage
                                        continue;
                                    }
                                    // The file is no longer in cached storage
                                    audioCacheService.setItemSaved(key, false);
                                }
                                else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && isCachedFileAvailable(cachedItem.fileName)) {
                                        // The file is now in cached storage
                                        audioCacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The list is redrawn only for a pass that was not cancelled, changed something, and
            // still has a recycler.
            if (!isCancelled() && (Boolean)changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's current-playlist slot with an empty playlist that already carries
        // the name, source, modes and owner, then asks the manager to fill it from the resource
        // arrays and save it to the playlist file; the result comes back as PLAYLIST_EXPANDED.
        Intent expand = new Intent("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93957_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio93957.this);
        expander.name = "Radio93957/radio_playlist_391346_295341_93957";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio93957_PlaylistManager.setCurrentPlaylist(expander.build());

        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93957_track_files);
        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93957_track_titles);
        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93957_track_descriptions);
        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93957_track_types);
        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93957_playlist.json");
        expand.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        // Shows the refresh spinner, or marks it pending until the menu exists.
        updateRefreshItem();
    }

    /**
     * The manager reads the playlist from its static slot, so the slot must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93957.PlaylistManager.action.SAVE", null, this, Radio93957_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93957_playlist.json");
        Radio93957_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows progress on the refresh item, or remembers to do so once the menu exists
    private void updateRefreshItem() {
        // Without a refresh item yet, progressPending makes onCreateOptionsMenu show the spinner
        // later.
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the pending flag stops a menu created later from showing a stale spinner.
        progressPending = false;
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can be saved and shown again
        // later.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // The blinker may stop while the time is hidden, so stopping also forces the time visible.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // This is the only place where the seek bar is looked up.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Toggles the time display while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, using blinkOn for the
            // phase; nothing happens until timeView has been found.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time from the service's position, rescheduling itself every 1000
            // ms while playback runs; once the service stops playing, the next run does not
            // repost, which ends the updates.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // With a seek bar, the next update is posted on the seek bar; without one,
                        // it goes through the time view instead.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    isRadio();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
}
