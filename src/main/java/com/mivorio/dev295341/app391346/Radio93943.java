/*
 * Shows a radio station's track list and drives playback through a bound AudioService. The
 * playlist is built at once from resource arrays or, when it must be expanded, loaded or expanded
 * by Radio93943_PlaylistManager, which answers with local broadcasts. onStart binds the player and
 * registers the receivers, and onStop unbinds and unregisters them, so the screen reacts to the
 * service only between those calls. Playing a track hands the shared playlist to the service, and
 * each later load reconciles the service's copy. Track details are fetched in background tasks
 * behind progress dialog 3, then shown in dialog 2.
 */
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

public class Radio93943 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so all instances share it; used only by isParentReachable to decide whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background color received from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every use checks
     * it for null first, because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, then unregistered and nulled in onStop, so a null value means the
     * receiver is not currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks whether cacheConnection is connected; only that connection's callbacks set and clear
     * it.
     */
    private boolean cacheBound;
    /**
     * Cache service reached through cacheConnection. When it is null, download, queue and delete
     * requests fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog. onCreateDialog(2) creates it, and onPrepareDialog and
     * onSaveInstanceState read it to fill fields and capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, reset to 0 for
     * each new result, and reapplied by a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the info dialog. setTrackInfo fills them, and they
     * go through the instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null means a lookup is in progress. It is saved
     * as "GettingTrackInfo", and a restored value makes onCreate request a playlist with maximum
     * age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching track details. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and showTrackInfo clears it when a result arrives.
     */
    InfoTask currentTask;
    /**
     * Uri of the last stream whose status lookup failed. It is volatile so a write from a task's
     * thread is visible to the UI thread, and isNewTrackHtml uses it to skip a second lookup of
     * the same stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio93943_PlaylistManager rather than being built
     * directly. It controls the refresh action, saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not start from a notification. It is cleared after the
     * first chance to start playback, in either onServiceConnected or updateList.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null when the menu has not been built or the action
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu shows
     * the spinner once the item is available. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK button and its cancel path both clear it. A
     * restored true value makes onCreate request a playlist with maximum age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallback trackInfoLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks the accent value as not yet read. onCreate then takes AppInfo.getDefaultValue,
     * which later feeds AppInfo.getName for share text.
     */
    int accentColor = -1;
    /**
     * pendingSoundType and pendingTrackIndex hold a ringtone, notification or alarm request (type
     * 1, 2 or 3, plus a list position) across permission prompts. A value of -1 in either means no
     * request is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick toggles replace the text on screen instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Text color for the controls; applyToolbarColors replaces these defaults with the toolbar
     * theme color or the swatch color.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarDarkColor = 0xDFFFFFFF;
    /**
     * The connection callback sets serviceBound. serviceBinding is set when a bind is requested
     * and stays set until onStop, which keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is forced into the action bar or removed from the options
     * menu.
     */
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the UI thread, so runnables posted from task callbacks run there, where dialogs
     * and views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track position asked for by the "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and updateList first has both a playlist and the service consumes it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * On connection, stores the service, refreshes the controls and reconciles playlists, so that
     * the activity and the service share one Playlist object when they hold the same list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef; the null checks below cover
            // a null result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // Restarts the time blink when the service is already paused on this screen's
            // playlist, so a pause reached before binding shows without waiting for a
            // STATE_CHANGED broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Skipped while the playlist is still loading; PlaylistManagerReceiver does the
            // reconciling when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist playlistToUse = audioService.getPlaylist();

                // When the service holds a different non-empty list, neither list is replaced at
                // this step.
                if (playlistToUse != null && playlistToUse.size() != 0) {
                    // The service already holds a playlist; adopt it when it is the same one.
                    if (playlist.isSamePlaylist(playlistToUse)) {
                        playlist = playlistToUse;
                        // Player type 3 and disabled resume are set every time this screen hands
                        // its playlist to the service.
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistToUse);
                        }
                    }
                } else {
                    // Give the audio service ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                }

                // A track requested by the launch intent wins over start-of-list auto-play. It
                // plays at once, and both flags are cleared so updateList does not start playback
                // again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Track 0 starts only if the service is stopped, or paused on another list.
                // Example: a service paused on this list stays paused; one paused on another list
                // switches to track 0 here.
                if (autoPlayOnStart) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at "audio_cache.dat" and then preloads this screen's
     * own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preload("Radio93943_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the loader tied to the cache service so it is not used after disconnection.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. Starting from
     * titleBlinkVisible false, the first tick hides the text and the second shows it.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the playback position and posts itself again one second later while the service
     * reports playing, so the loop ends on its own when playback pauses or stops. A position of -1
     * is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int timePosition;
            String position;
            if (audioService != null) {
                if (seekBar != null) {
                    timePosition = audioService.getPosition();
                    if (timePosition != -1) {
                        seekBar.setProgress(timePosition);
                        position = TimeFormatter.format(timePosition);
                        setCurrentTimeText(position);
                    } else {
                        seekBar.setProgress(timePosition);
                        position = "0:00";
                        setCurrentTimeText(position);
                    }
                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar when one is known, otherwise on the time view,
                        // as the branch below does.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    timePosition = audioService.getPosition();
                    if (timePosition != -1) {
                        position = TimeFormatter.format(timePosition);
                        setCurrentTimeText(position);
                    } else {
                        position = "0:00";
                        setCurrentTimeText(position);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Event category for the Analytics calls made from this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93943_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative position, such as a row without an adapter position, is ignored. Otherwise the
     * track plays and a Play event is logged.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio93943");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93943_activity_title);

        ViewStub stub;
        // The stub is replaced by the radio controls layout; with NO_ID the inflated root keeps
        // the id from its own layout.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up lazily and null-checked, since the inflated layout may lack one;
        // this screen handles their clicks in onClick.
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

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // adapter updates skip a re-layout of the parent.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultValue(this);
        }
        // To take care of any track info dialogs that might be showing.
        boolean gettingTrackInfo = false;

        // Rebuilds dialog and refresh state after recreation; every key read here is written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a lookup was running, which counts as showing track
            // info for the maximum-age choice below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Also pushes the restored text into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional; missing ones give -1 and false.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Examples: a first launch from the launcher gives true; recreation after rotation, or a
        // launch from the playback notification, gives false.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading, no second load starts. The flags are recomputed
        // only on a fresh start, and the spinner shows if an expansion is running.
        boolean loaded = Radio93943_PlaylistManager.isLoading(this);
        if (!loaded) {
            // Expandable playlists are loaded from "Radio93943_playlist.json" by the manager
            // service. It replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
            // triggers startPlaylistExpand.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio93943_track_types, R.array.Radio93943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age of the saved playlist is one day. While a track-info dialog is
                // being restored, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }

                Intent serviceIntent = new Intent("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.LOAD",
                        null, this, Radio93943_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME",
                        "Radio93943_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(serviceIntent);
            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio93943/radio_playlist_391346_295341_93943";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio93943_track_files, R.array.Radio93943_track_titles,
                        R.array.Radio93943_track_descriptions, R.array.Radio93943_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // getPlaylistMode runs while playlist is still null, so the mode comes from the
                // service if it is bound, and otherwise is SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // Now that the playlist has been synchronously expanded we can update this
                // activity's UI.
                updateList();
            }
        } else {
            // After recreation the saved flags are kept instead of being recomputed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio93943_track_types, R.array.Radio93943_track_files);
            }
            boolean expanding = Radio93943_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshing();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)
                ).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its callback does not post into a destroyed screen, then
        // drops the pending item and the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is waiting, it continues through setSoundWithPermission;
     * if access is still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            boolean canModifySettings = canWriteSettings();
            if (canModifySettings) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Builds the row context menu. Each entry uses its group id for the action and the row
     * position as its item id, so onContextItemSelected can recover the position. For example,
     * sharing row 4 adds an item with group 4 and id 4.
     */
    @Override
    public final void onTrackMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        // An invalid position or a missing playlist adds no entries at all.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onTrackMenu; -1 marks an entry that did not come
        // from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;

        switch(item.getGroupId()) {
        // Groups 1 to 3 share one flow. With write-settings access the sound is set; otherwise a
        // confirm dialog asks for access and the request waits in the pending fields.
        case 1:
            if (ringtoneEnabled) {
                boolean canModifySettings = canWriteSettings();
                if (canModifySettings) {
                    setSoundWithPermission(1, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                boolean canModifySettings = canWriteSettings();
                if (canModifySettings) {
                    setSoundWithPermission(2, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                boolean canModifySettings = canWriteSettings();
                if (canModifySettings) {
                    setSoundWithPermission(3, position);
                    return true;
                } else {
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
            }
            break;
        // Share builds its text with describeTrack and falls back to "listening to" plus the
        // station name when the item gives no text.
        case 4:
            Intent shareIntent = null;
            if (shareEnabled) {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String msgText = describeTrack(audioItem);
                        if (msgText.length() == 0) {
                            String stationName = AppInfo.getName(this, accentColor);
                            msgText = getString(R.string.listening_to, stationName);
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                    } else {
                        String msg = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Stores the item and opens the progress dialog; onPrepareDialog(3) reads pendingTrackItem
        // and starts the lookup.
        case 6:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        // Download-then-play, only for downloadable, non-live items. A play intent is wrapped in a
        // PendingIntent and handed to the cache service, which can fire it once the file is ready.
        case 11:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    // A fresh request code per tap keeps this PendingIntent from matching an
                    // earlier one with the same action, which with flags 0 would be returned with
                    // its old extras.
                    int requestId = IdGenerator.nextId();

                    final Playlist list = playlist;
                    final String title = audioItem.title;

                    Intent playIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio93943_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TITLE", title);
                    }

                    // Intent that lets the service load this playlist.
                    Intent loadIntent = Radio93943_PlaylistManager.createLoadIntent(this,
                            "Radio93943_playlist.json");
                    // A nested PendingIntent with its own request code, letting the audio service
                    // reload "Radio93943_playlist.json".
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                    PendingIntent pi = PendingIntent.getService(this, requestId, playIntent, 0);

                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pi);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT", pi);
                            startService(cacheIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio93943");
                        return true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;
        // Queues a download without autoplay, through the bound cache service or, failing that, an
        // intent.
        case 12:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    Intent cacheIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens, but the entry
            // still counts as handled.
            if (playlist != null && audioCacheService != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    audioCacheService.cancelDownload(ai.uri);
                    return true;
                }
            }
            return true;
        // Groups 14 and 15 both play the row.
        case 14: // fall through
        case 15:
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio93943");
            return true;
        // Pause and stop act only on the row the service is currently playing from this playlist;
        // any other row falls through to the final return true.
        case 16: // pause
            if (audioService != null) {
                if (playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
            }
            break;
        case 17: // stop
            if (audioService != null) {
                if (playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
            }
            break;
        // Both paths need a bound audio service. Reset rewinds the service when the row is its
        // current track and zeroes the stored progress under the row's key. For any other row only
        // the stored progress is zeroed, which needs the cache service. The list is then redrawn.
        case 18: // reset
            if (audioService != null) {
                boolean progressReset = false;
                if (playlist != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        audioService.resetTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                        }
                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(position), 0);
                            progressReset = true;
                        }
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
        // Deletes the cached copy, through the bound cache service or an intent.
        case 19:
            if (playlist != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(ai.uri);
                        return true;
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", ai.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Groups that matched but did nothing still report the selection as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves list scroll, player state and current track, so updateList can restore the scroll.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type 1, 2 or 3 that setSoundWithPermission passed to
        // requestPermissions, and it maps here to the RingtoneManager type. The sound is set only
        // if the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped whatever the outcome.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a lookup is running; onCreate treats a restored item as a running
        // lookup.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is reloaded each time the screen becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3; serviceBinding blocks a second bind between this
        // call and the connection callback.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent audioIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all three, so register and unregister calls stay paired.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing while audioService is null; onServiceConnected calls it again once bound.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save is already running.
        if (playlistExpandable && !Radio93943_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when bound or a bind is pending. Both flags reset so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the blink and leaves the time text visible.
        stopBlinking();

        // Nulling these views makes later calls look them up again. Because updateNowPlayingUi
        // sets the title only when trackTitleView is null, this also forces a title refresh on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and the pending-spinner flag.
        hideRefreshing();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service and starts the current track, or
            // track 0 without a playlist; a Play event is logged.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio93943");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
                // reads as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode rpMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rpMode) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shown, share always sits in the action bar with the black share icon; otherwise it
        // is removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shufMode;

        int id = item.getItemId();
        // Refresh saves the list state, then starts a fresh expansion. It logs two Refresh events,
        // one labelled with this screen and one without a label.
        if (id == R.id.refresh) {
            savePlaybackState();
            startPlaylistExpand();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio93943");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.share) {
            String trackText = "";
            if (audioService != null && audioService.isPlayerReady()) {
                String playingNow = audioService.getNowPlayingText();
                if ((playingNow != null) && (playingNow.length() > 0) &&
                        !playingNow.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, playingNow);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUriShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackText = describeTrack(playlist.getCurrentItem());
            }

            String msgText = trackText;
            // Empty text falls back to the station name.
            if (msgText.length() == 0) {
                String stationName = AppInfo.getName(this, accentColor);
                msgText = getString(R.string.listening_to, stationName);
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so the mode is applied and the item still
            // goes to super, whose result is returned.
            shufMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shufMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            shufMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shufMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists; otherwise they go to
            // super.
            if (playlist != null) {
                Playlist.RepeatMode rpMode = Playlist.RepeatMode.OFF;
                setRepeatMode(rpMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode rpMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rpMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode rpMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rpMode, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refreshes ads on return only for an expandable playlist.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad after the base class's delayed load.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details in an inflated view kept in trackInfoView. Dialog 3 is an
        // indeterminate progress dialog shown while a lookup runs.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a dialog closed before recreation
                        // is not restored.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so it is built fresh
                        // next time; a cancel with no task running changes nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            Radio93943.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown. The title always
        // shows, using a placeholder when empty, while the other sections hide heading, divider
        // and text together when empty.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = null;
                View divider = null;
                View heading = null;
                String text = "";

                text = trackInfoTitle;
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.track_has_no_title);
                }
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(text);
                }

                text = trackInfoArtist;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoAlbum;
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoYear;
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                text = trackInfoShoutcast;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // For the description, the scroll restore is posted after the text is set so it
                // runs once the new text is laid out.
                text = trackInfoDescription;
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((text != null) && (text.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewTrackHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        // The callback remembers the stream whose status page could not be read.
                        InfoTask.InfoTaskCallback listener = new Radio93943_StreamInfoCallback(this, audioItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // An empty MediaResult sends setTrackInfo into its fallback branch, so only
                    // the title and description appear.
                    showTrackInfo(audioItem, MediaResult.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                MetadataListener callback = new Radio93943_MetadataDisplay(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    currentTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist.audioFolder;
                        // Asset path example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio93943_TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                MetaDataTask streamTask = new MetaDataTask(callback);
                currentTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is closed and a toast tells so, again by
            // posting.
            if (handler != null) {
                handler.post(new Radio93943_TrackInfoError(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Builds share text. With a title it reads "Title (Album, Artist, Year)", omitting missing
     * parts and the brackets when all are missing, then the URL if the item has a link. Example:
     * title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". Without a title only the
     * URL is used. A non-empty result is wrapped in listening_to; with neither it is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackString = "";
        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String albumName = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
                boolean hasArtistName = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasTrackYear = ((trackYear != null) && (trackYear.length() > 0));

                if (hasAlbumName || hasArtistName || hasTrackYear) {
                    trackTitle += " (";
                    if (hasAlbumName) {
                        // Album
                        trackTitle += albumName;
                        if (hasArtistName) {
                            // Album, Artist
                            trackTitle += ", " + trackArtist;
                            if (hasTrackYear) {
                                // Album, Artist, Year
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasTrackYear) {
                            // Album, Year
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasArtistName) {
                            // Artist
                            trackTitle += trackArtist;
                            if (hasTrackYear) {
                                // Artist, Year
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasTrackYear) {
                            // Year
                            trackTitle += trackYear;
                        }
                    }
                    trackTitle += ")";
                }
                trackString = trackTitle;

                if (item.isUriShareable()) {
                    if (trackString.length() > 0) {
                        trackString += " ";
                    }
                    trackString += item.uri;
                }
            } else {
                // No track info
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackString = item.uri;
                }
            }
        }
        return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : trackString;
    }

    /**
     * True when the uri is non-null and differs from the last failed one. With lastBadHtml null
     * any non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewTrackHtml(String html) {
        if ((html != null) && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Entry point for lookup results. Task state is cleared at once, while dialog work is posted
     * to the UI thread, where the progress dialog is removed before the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final MediaResult result) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio93943.this.removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio93943.this.showDialog(2);
                    // Evaluated after the callback's onError has stored the URL in lastBadHtml, so a failed
                    // lookup is logged as invalid.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, MediaResult result) {
        String shoutcastText;
        // Compared by reference, so only the exact instance returned by MediaResult.empty() takes
        // the fallback branch. A real result puts the current song after a blank line under the
        // title and builds the status block. A serverStatus of 0 reads as offline.
        if (result != null && result != MediaResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always blanked here, so the dialog shows only the title, the
        // status block and the description. Title example: item title "Station" and song title
        // "Tune" give "Station", a blank line and "Tune".
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button argument;
     * dismissing the dialog any other way calls the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause is shown and play hidden only when the service is playing this screen's playlist;
     * playing another list shows the play button. Buttons are looked up if not yet known.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise true when the
        // file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Replaces the service's playlist with a newly loaded one while keeping the service's track
     * selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepareCompare();
                // Both callers assign the field before calling, so this compares the service's
                // list with the new one. If they differ and are not the same playlist either, the service keeps
                // its own list and nothing is handed over.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item the service is
                    // playing; otherwise looks that item up in the new list, first as an item and
                    // then by uri. Example: the service is on index 2 but the item moved to index
                    // 5 in the new list, giving 5. An index that is not valid is not applied.
                    int newPosition = existingPlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.same(existingPlaylist.getItem(newPosition),
                            audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            newPosition = newPlaylist.indexOf(targetItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The new list takes over the service's player state before it is handed to the
                // service. A service with no list gets the new one directly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist and gives auto-play its second chance. The adapter is created
     * once and afterwards only receives the new playlist; the scroll comes from "listIndex",
     * written by savePlaybackState.
     */
    private void updateList() {
        if (recyclerView == null) {
            // Not initialized yet
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio93943);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Same auto-play rules as onServiceConnected, except that a requested track plays here
        // only when the service is stopped or paused on another list. Both flags are cleared once
        // playlist and service are present.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                // Start playing the requested position.
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                // Start playing the first song in the playlist.
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void setSoundFromItem(int pos, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, audio folder and RingtoneManager type go to SetRingtoneService,
                    // whose RINGTONE_SET and ERROR broadcasts reach ringtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a playlist template with this screen's name, owner class and modes, and stores it
     * with the manager before sending EXPAND with the four resource arrays. The intent asks the
     * manager to save after expanding; the reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio93943_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Radio93943/radio_playlist_391346_295341_93943";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio93943_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio93943_track_files);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio93943_track_titles);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio93943_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio93943_track_types);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93943_playlist.json");
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or marks it pending if the menu is not built yet.
        showRefreshing();
    }

    /**
     * True only when the service is bound and plays the same list as this screen; most broadcasts
     * and controls are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        // Loaded playlist matches the one used by the audio service?
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canModifySettings = true;
        // Before API 23 no special access is needed, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifySettings = Settings.System.canWrite(this);
        }
        return canModifySettings;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, answered in onActivityResult; Cancel or dismissal drops
     * the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app391346"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // fall through
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Setting a sound needs permission to write external storage. If it is missing, the permission
     * is requested with the sound type as request code, after a rationale dialog when one should
     * be shown, and the request stays pending for onRequestPermissionsResult.
     */
    private void setSoundWithPermission(final int soundType, final int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio93943.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingSoundType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE: // fall through
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Menu groups 1-3 map to ringtone, notification and alarm sound types.
        switch (soundType) {
        case 1:
            setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after a direct run, so a later permission callback finds no request waiting.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String msg) {
        // Null or empty text shows nothing.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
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
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the controls only while the service plays this screen's list. The title comes from
     * the service only when trackTitleView is unset, the position is shown as text, and the
     * one-second progress loop starts while playing.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.isPlayerReady()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                String position;
                if (seekPos != -1) {
                    position = TimeFormatter.format(seekPos);
                } else {
                    position = "0:00";
                }
                setCurrentTimeText(position);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String value) {
        // Views are looked up on first use and then cached.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTrackTitle(String text) {
        // Stored so the title survives recreation through "StatusText".
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showRefreshing() {
        // If the refresh item exists, shows the spinner there and clears the pending flag;
        // otherwise leaves refreshing true so onCreateOptionsMenu can show it later.
        boolean needRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            needRefresh = false;
        }
        refreshing = needRefresh;
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshing = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view is known; the text is made visible so a blink cannot leave
        // it hidden.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity; shuffle
     * and repeat modes are kept here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible; commit writes
            // synchronously before returning. Player state and current track are added when a
            // playlist exists.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs;
            SharedPreferences.Editor editor = null;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to both this screen's playlist and the service's, and saves it as
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, to the local playlist, and to
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Stores the current playlist with the manager, then sends SAVE for
     * "Radio93943_playlist.json"; the reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.SAVE", null,
                this, Radio93943_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93943_playlist.json");
        Radio93943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the local playlist's mode first, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Moves the cursor, then plays only when the adapter has an item at that position and the
     * service is bound. The play intent doubles as the bind intent when the service is not yet
     * bound; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so the next updateNowPlayingUi fetches the new title from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * -1 reads the text color from the toolbar theme, keeping the previous color if no theme is
     * set; any other value is used directly. The resulting color tints play, pause and stop and
     * colors the title and time text.
     */
    private void applyToolbarColors(int changingTo) {
        if (changingTo == -1) {
            int themeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeId));
                toolbarThemeColor = color;
            }
        } else {
            toolbarThemeColor = changingTo;
        }

        toolbarDarkColor = toolbarThemeColor;
        int themeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarDarkColor = ThemeAttributes.getAltColor(ThemeAttributes.obtainTheme(this, themeId),
                    toolbarThemeColor);
        }

        // Theme-aware colors
        ImageView view = null;
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        view = findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A color of -1 leaves the controls background unchanged; the darker color is always passed on
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int darkerColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkerColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app391346.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager replies. Load and expand results replace the playlist and reconcile
     * the service, a failed load starts an expansion, and an expansion error clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist = null;
            boolean playlistInUse = false;

            if ("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be decided before the field is replaced below, because isSamePlaylist() here
                // compares the service's list with the old playlist. The list counts as in use
                // when the service is idle or already on our list.
                if (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistInUse = true;
                }

                Playlist.RepeatMode rptMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the new list keeps the old one's shuffle
                // mode; repeat is reset to OFF.
                Playlist.ShuffleMode shufMode = getPlaylistMode();

                loadedPlaylist = Radio93943_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shufMode;
                    // Reconciles the service, shows the list and saves the loaded list. When the
                    // service was idle or on the old list, the new list is handed over directly.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Resumes blinking if the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, the list is expanded from resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case but without saving here, since the expand request asked
                // the manager to save; the spinner is cleared at the end.
                if (audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistInUse = true;
                }

                Playlist.RepeatMode rptMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufMode = getPlaylistMode();

                loadedPlaylist = Radio93943_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.shuffleMode = shufMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            } else if (!"com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws IllegalArgumentException
                // for an unknown name. Only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: // fall through
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
        }
    }

    /**
     * Mirrors service state in the controls, but only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Not our concern
                return;
            }

            if ("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blink; Paused shows play and
                // blinks; Stopped resets the position and clears the title. The list is redrawn
                // after each state so rows can reflect it.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder is kept; any other title is cleared.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0.
                int seekPos;
                if (seekBar != null) {
                    seekPos = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeText);
                } else {
                    seekPos = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text while stopped
                // becomes empty, unless the title already shows the placeholder. Example: stopped
                // with title "Song" and new text "Next" gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev295341.app391346.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player state, on a background
     * thread. The activity field must be set before execute. The result says whether any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio93943 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's fields directly from the background thread.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With cachingEnabled false, every cached file counts as missing.
                boolean cachingEnabled = NetworkState.canCheckCache();
                boolean autoDownload = NetworkState.canAutoDownload();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the service's, rows are compared with the placeholder
                    // from AudioItem.none(), and the current-track update below is skipped because
                    // playlistActive is false.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached loses that mark when its file is gone or
                                // caching is off. A DOWNLOADED record not yet marked cached gains
                                // the mark if the file exists, and otherwise resets to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download allowed, QUEUED downloadable non-live items
                                // are enqueued. A PLAYING or STREAMING record that is not the
                                // current track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when it is neither, the record
                            // is left alone.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the changed flag; a cancelled task leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
