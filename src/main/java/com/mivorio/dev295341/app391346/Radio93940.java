/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it action intents. The playlist comes
 * either straight from resource arrays in onCreate or, when expandable, from the playlist manager
 * service, whose LOADED, NOT_LOADED and EXPANDED broadcasts replace the playlist field and re-sync
 * it with the service. onStart binds the audio service and registers three local receivers; onStop
 * saves, unbinds and unregisters them, so every callback must tolerate a null service. Context
 * menu entries set tracks as sounds, share, download or show metadata fetched by async tasks into
 * a dialog.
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
 * The activity is its own click listener for the play, pause and stop buttons and its own track
 * click and track menu listener for the list adapter, so every list row and control routes back
 * into the methods below. The playlist field and the service's playlist are kept as the same
 * object where possible, so index and mode changes made here are seen by the service.
 */
public class Radio93940 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93940_activity_title);
    }

    /**
     * Runs after the base class decides to load ads late; the content ad slot is filled only after
     * the base work has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The view is looked up lazily and cached; when the layout has no time view the text is
     * dropped without error. onStop does not clear this cache, so the same TextView is reused
     * across restarts.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * statusText is updated even if the title view cannot be found, because it is saved in
     * onSaveInstanceState and compared against the no_track string by the audio receiver to decide
     * whether to clear the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which savePlaybackState and refreshList use for the scroll index and player state.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev295341.app391346.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the activity's playlist, then the service's, then SEQUENTIAL, so a mode
     * survives even before any playlist is loaded if the service already has one.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its player state;
     * false while either the service or the playlist is still null.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when the caller asks for it and this screen's playlist is
        // the one in the service; otherwise the play button shows. Exactly one of the two is
        // visible after each call.
        final boolean realPause = showPause && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 marks the value as not yet fetched; onCreate fills it from AppInfo once, and it is later
     * passed when building the fallback share text.
     */
    int defaultColor = -1;
    /**
     * The type and row index of a ringtone request that is waiting for a permission answer; -1 in
     * either means nothing is pending, and both are reset together on every failure or completion
     * path.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int iconColor = -536870913;
    private int altIconColor = -536870913;

    /**
     * serviceStarting is set before bindService so onStart does not bind a second time before
     * onServiceConnected arrives; onStop clears both and unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Each flag gates both the context menu entry in onTrackMenu and its handling in
     * onContextItemSelected, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Builds the long-press menu for one row. The row index is stored as each item's id and the
     * action as its group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected decodes.
     */
    @Override
    public void onTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The track info entry is only added when the item exists; a null item still gets
                // the sound and share entries under a generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setTrackAsSound
            // makes for type 1.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item whose metadata is being fetched; it is saved under GettingTrackInfo so a restart
     * can fetch it again.
     */
    AudioItem pendingItem;
    InfoTask infoTask;
    /**
     * Compared against each live stream URI in isNewInvalidHtml; volatile because the info tasks
     * may read or write it off the main thread.
     */
    volatile String lastInvalidHtml;

    /**
     * A null URI always counts as not new; any other value counts as new unless it equals the
     * stored one exactly.
     */
    private boolean isNewInvalidHtml(String html) {
        return (html != null && !html.equals(lastInvalidHtml));
    }

    /**
     * Starts the track at position. The playlist's current index is moved first so the adapter and
     * the service agree on which row is playing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is also put in the PLAY intent's extras by onClick and the
            // download-to-play intent, so the service is always told the same type from this
            // screen.
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio93940.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", position);
            // Starting the service as well as binding it lets playback continue after onStop
            // unbinds.
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi read the now-playing
            // text from the service again.
            titleView = null;
            // When not yet bound, onServiceConnected will refresh the controls; when bound, they
            // are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onTrackSelected(int clickedPosition) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed,
        // are ignored.
        if (clickedPosition < 0) {
            return;
        }
        playTrackAt(clickedPosition);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio93940");
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as having telephony; otherwise any phone
        // type other than NONE counts.
        return (tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
    }

    private int rotation = -1;

    private String statusText;

    private int toolbarColor;

    /**
     * Takes the sound codes passed to SetRingtoneService (1, 2, 4), not the menu group ids;
     * requestAndSetRingtone maps group 3 to 4 before calling here. Any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist object, then
     * persists it under PLAYLIST_MODE so onCreate and the playlist receivers read it back through
     * currentShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        // Save preference
        SharedPreferences prefs = getPlayerPrefs();
        // commit writes synchronously, so the mode is on disk before the toast appears.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set from the AutoPlayTrack extra; -1 means no requested track. It is consumed by either
     * refreshList or onServiceConnected, whichever runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick flips the time view between VISIBLE and INVISIBLE, so a paused position flashes;
     * callers that stop it force the view back to VISIBLE so it cannot stay hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    protected LinearLayoutManager layoutManager;
    private final Handler handler = new Handler();

    /**
     * Reads the service position, shows it, and reposts itself one second later only while the
     * service is playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the label falls back
                    // to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar is used as the posting view when present; it is only found
                        // in the Stopped branch of the audio receiver and cleared in onStop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the time view; this branch
                        // relies on timeView having been found by an earlier setTimeText.
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called with the fetched result or MediaResult.empty(); it clears the request state and then
     * fills the track info fields and swaps the progress dialog (3) for the info dialog (2) on the
     * handler's thread.
     */
    void showTrackInfo(AudioItem item, MediaResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // An empty or null result leaves the shoutcast section blank so
                    // onPrepareDialog hides it.
                    if (result != null && result != MediaResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With a song title the dialog title becomes the item title, a blank
                            // line, then the song, for example "Station", empty line, "Song".
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status from result.status, current
                        // and unique listeners, peak, maximum, and bitrate, each from a format
                        // string.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        new Object[]{result.currentListeners, result.uniqueListeners}) +
                                lineSep + getString(R.string.metadata_peak_listeners,
                                new Object[]{result.peakListeners}) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        new Object[]{result.maxListeners}) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        new Object[]{result.bitrate});
                    } else {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so those sections of the info dialog are
                    // hidden for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio",
                            "Show Track Info", isNewInvalidHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * These fields hold what dialog 2 shows; they are written by showTrackInfo and by restoring
     * instance state, and read in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen; on return the
        // pending request is resumed only if permission was granted, which may then ask for
        // storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestAndSetRingtone(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers what to do after the user returns from the system settings screen, then explains
     * why it is needed.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // toggle.
                                permIntent.setData(Uri.parse("package:com.mivorio.dev295341.app391346"));
                                startActivityForResult(permIntent, 50);
                                break;
                            // Both buttons share one listener in showPermissionRationale, so the
                            // negative button and any other value clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the request first so the permission callbacks can complete it. If storage permission
     * is missing it either explains and asks or asks directly; otherwise it sets the sound now.
     */
    private void requestAndSetRingtone(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        // Storage permission is required because SetRingtoneService receives the item and audio
        // folder, and setTrackAsSound also checks that external storage is mounted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the pending menu type (1,
                                        // 2 or 3), which onRequestPermissionsResult maps back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Radio93940.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu types map to sound types: 1 to ringtone (1), 2 to notification (2), 3 to alarm
            // (4).
            switch (type) {
                case 1:
                    setTrackAsSound(position, 1);
                    break;
                case 2:
                    setTrackAsSound(position, 2);
                    break;
                case 3:
                    setTrackAsSound(position, 4);
                    break;
            }
            // After a direct set the pending pair is no longer needed and is cleared.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not live, and
     * for ringtones a phone radio; only when all pass is SetRingtoneService started, otherwise a
     * toast names the reason.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot be used for any sound type.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for an unknown type, so only 1, 2 and 4 must reach here.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; playback buttons only act once the service is bound, while previous
     * and next fall back to moving the local cursor when this playlist is not in the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts at the playlist's current index,
                // or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, Radio93940.this,
                            audioService.getClass());
                    // The index sent is the current index, so a selection made with previous or
                    // next while stopped is what starts.
                    intent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio93940");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Radio93940.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Radio93940.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this playlist is in the service the service moves the track; otherwise only
                // the local cursor moves and the list redraws to show the new current row.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, Radio93940.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // previous and next change the playlist's current index, which the adapter
                    // reads to mark the row, hence notifyDataSetChanged.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, Radio93940.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and shows the matching
                // message.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
                // cycle starts as if OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * writing its playlist field, and the value is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save preference
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static boolean enabled = true;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * refreshMenuItem is the refresh action found in onCreateOptionsMenu; refreshAnimating records
     * that a spinner is wanted but could not be shown yet; needsRefresh decides whether the
     * refresh action exists at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needsRefresh;

    private CacheCallback pendingCacheSession;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The item id is the row index set in onTrackMenu; group 6 opens track info, groups 1 to 4
     * come from onTrackMenu, and 11 to 19 are handled in the nested switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built with no row index carry an id of -1 and are left to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                // Nested cases that break with this label skip the analytics at the end and fall
                // to the final return true; a plain break in the inner switch reaches the Play
                // event instead.
                contextSwitch:
                switch (groupId) {
                    case 1:
                        // Each sound entry first checks the write-settings permission, since
                        // setting a system sound needs it; without it the request is parked and
                        // resumed from onActivityResult.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestAndSetRingtone(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestAndSetRingtone(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestAndSetRingtone(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    // Share builds text from the track fields with buildNowPlayingText and falls
                    // back to listening_to with the app name when that text is empty.
                    case 4:  // Share
                        if (shareAllowed) {
                            Intent musIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(position);
                                if (track != null) {
                                    String musicMessage = buildNowPlayingText(track);
                                    // buildNowPlayingText returns empty only when the item has
                                    // neither title nor URI.
                                    if (musicMessage.length() == 0) {
                                        musicMessage = getString(R.string.listening_to,
                                                AppInfo.getName(this, defaultColor));
                                    }
                                    musIntent = new Intent(Intent.ACTION_SEND);
                                    musIntent.setType("text/plain");
                                    musIntent.putExtra(Intent.EXTRA_TEXT, musicMessage);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (musIntent != null) {
                                startActivity(musIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download then play: the PLAY intent is wrapped in a PendingIntent
                            // that the cache service fires when the download finishes, carrying
                            // the track index, playlist id and a load intent so the playlist can
                            // be reloaded first.
                            case 11:  // Download to autoplay
                                if (playlist != null) {
                                    final AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                                        // Fresh request codes keep each PendingIntent separate,
                                        // since PendingIntents that differ only in extras would
                                        // otherwise be matched as one.
                                        final int requestCode = IdGenerator.nextId();
                                        String title = track.title;
                                        Intent immediateIntent = new Intent("com.mivorio.dev295341.app391346.audio.action.PLAY", null, this, AudioService.class);
                                        immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.TRACK_INDEX", position);
                                        immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
                                        if (playlist != null) {
                                            immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_MANAGER_PREFIX", Radio93940_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.TITLE", title);
                                        }
                                        // The load intent targets the same saved JSON file,
                                        // letting the player rebuild this playlist even if the
                                        // activity is gone.
                                        Intent loadIntent = Radio93940_PlaylistManager.createLoadIntent(this, "Radio93940_playlist.json");
                                        immediateIntent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, immediateIntent, 0);
                                        if (pendingIntent != null) {
                                            // A connected cache service is called directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with AUTOPLAY set.
                                            if (cacheService != null) {
                                                cacheService.download(track.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent serviceIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                            serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(serviceIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Items that are missing, not downloadable or live are skipped
                                // without a toast.
                                break contextSwitch;
                            // A plain download is queued without autoplay; the direct call and the
                            // intent fallback mirror case 11.
                            case 12:  // Download
                                if (playlist != null) {
                                    final AudioItem track = playlist.getItem(position);
                                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.enqueueDownload(track.uri);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                        serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break contextSwitch;
                            // Cancel only works through a connected cache service; there is no
                            // intent fallback.
                            case 13:  // Cancel download
                                if (playlist != null && cacheService != null) {
                                    final AudioItem track = playlist.getItem(position);
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break contextSwitch;
                            // Both 14 and 15 play the row and then log the Play event.
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Pause and stop only act when this playlist is in the service and the
                            // row is its current track, so another row's entry does nothing.
                            case 16:  // Pause
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                    audioService.playerType = 3;
                                    audioService.setResumeEnabled(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio93940.this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break contextSwitch;
                            case 17:  // Stop
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                    audioService.playerType = 3;
                                    audioService.setResumeEnabled(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, Radio93940.this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break contextSwitch;
                            // Reset stops the current track through resetTrack when it is this
                            // row, and in either case sets the stored progress for the row's key
                            // to 0 so the row redraws from the start.
                            case 18:  // Reset: Stop if playing and reset progress
                                if (audioService != null && playlist != null) {
                                    boolean needsUpdate = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                        audioService.playerType = 3;
                                        audioService.setResumeEnabled(false);
                                        audioService.resetTrack();
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getItemKey(position), 0);
                                        }
                                        needsUpdate = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemKey(position), 0);
                                        needsUpdate = true;
                                    }
                                    if (needsUpdate) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break contextSwitch;
                            // Deleting from the cache goes through the service when connected,
                            // otherwise through a DELETE intent.
                            case 19:  // Delete from cache
                                if (playlist != null) {
                                    final AudioItem track = playlist.getItem(position);
                                    if (track != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(track.uri);
                                            return true;
                                        }
                                        Intent serviceIntent = new Intent("com.mivorio.dev295341.app391346.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev295341.app391346.extra.FROM_URI", track.uri);
                                        startService(serviceIntent);
                                        return true;
                                    }
                                }
                                break contextSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only by cases 11 (after a request is sent) and 14 or 15.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio93940");
                        return true;
                }
            } else if (playlist != null) {  // Track Info
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            // Any handled row position consumes the event, even when the chosen action had nothing
            // to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and list, restores dialog and status state, decides whether to autoplay,
     * and then either builds the playlist from resources or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Radio93940_activity_title);

        // The controls ViewStub is filled with the radio layout; if inflation gives no view the
        // stub is hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, then routed to onClick.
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

        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched once; a value set by an earlier call is kept.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultValue(this);
        }

        boolean needTrackInfo = false;

        // Restores the pairs written in onSaveInstanceState; a saved pendingItem means a fetch was
        // running, so the playlist load below is forced to skip its cache age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshAnimating is saved as StartProgressWhenActionReady, so a spinner requested
            // before rotation is shown again once the menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start playing now?
        boolean fromNotification = false;
        // A notification launch or a restored instance suppresses autoplay of the first track;
        // AutoPlayTrack names a specific row instead.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = (savedInstanceState == null && !fromNotification);

        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // JSON file; otherwise the list is built synchronously from resource arrays and shown at
        // once.
        if (!Radio93940_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93940_track_types, R.array.Radio93940_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A max age of 0 forces a fresh load while track info is involved; otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms lets a copy up to one day old be reused.
                long expireAge = (showingTrackInfo || needTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                intent = new Intent("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.action.LOAD", null, this, Radio93940_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93940_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAge);
                startService(intent);
            } else {
                // The fixed playlist takes the shuffle mode from currentShuffleMode and always
                // starts with repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio93940/radio_playlist_391346_295341_93940";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio93940_track_files, R.array.Radio93940_track_titles, R.array.Radio93940_track_descriptions, R.array.Radio93940_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = this.getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        } else {
            // While the manager is already working, the expandable flags are only recomputed on a
            // fresh start, since a restored instance read them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needsRefresh = Playlist.isExpandable(this, R.array.Radio93940_track_types, R.array.Radio93940_track_files);
            }
            // An expansion in progress shows the refresh spinner, or marks it pending until the
            // menu exists.
            if (Radio93940_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The current rotation is recorded from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, and performs any pending
     * autoplay once both the playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and menu listener; later calls
        // just swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio93940));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the listIndex saved by savePlaybackState, defaulting to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }

        // Autoplay can fire here or in onServiceConnected, whichever first has both a playlist and
        // a service; clearing autoPlayTrack and autoPlayFirst keeps it from firing twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only if the service is stopped, or paused on some other playlist, so a
                // paused track from this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the first track is not started, leaving the flags as
                // they are.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Builds an empty playlist shell with the current modes, gives it to the manager, then asks it
     * to fill it from the resource arrays and save the result; the EXPANDED broadcast delivers it
     * back.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio93940.this);
        expander.name = "Radio93940/radio_playlist_391346_295341_93940";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The manager works on the playlist set here, so it must be set before the EXPAND intent
        // is sent.
        Radio93940_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93940_track_files);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93940_track_titles);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93940_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93940_track_types);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93940_playlist.json");
        // Saving after expanding lets the next onCreate load from the JSON file.
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The manager saves whatever playlist is current in it, so this one is handed over before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.action.SAVE", null, this, Radio93940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME", "Radio93940_playlist.json");
        Radio93940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates title, time and buttons only when this playlist is in the service; when the player
     * is not ready the time shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isPlayerReady()) {
                // The title is only re-read when its view cache was cleared, as by playTrackAt or
                // onStop.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Restarts the one-second progress loop while playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the new playlist in line with the playlist the audio service is using
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Called when a new playlist object replaces the old one: it keeps the service on the same
        // track within the new object and then gives the service the new object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares shared state used by the matches comparison that follows.
                Playlist.prepareCompare();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service is playing some other playlist altogether, the service is
                    // left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // being played; otherwise the current item is found in the new list by item,
                    // then by URI, and -1 if neither finds it.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is carried over so the new object reports the same playing or
                // paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager results; the LOADED and EXPANDED branches both replace the
     * playlist, re-sync the service and redraw the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is against the
                // old playlist: the service is updated if it has none or already plays this list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before replacing the playlist, so the old playlist's
                // mode carries over; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio93940_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, it is built from resources; the result arrives later as
                // PLAYLIST_EXPANDED.
                loadPlaylistFromResources();
                return;
            }
            // Same steps as PLAYLIST_LOADED without the save, and the refresh spinner is stopped
            // because expansion was what started it.
            if ("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Radio93940_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no playlist came back, so a failed expansion does not leave
                // the spinner running.
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches this block. The STATUS extra must name a
            // PlaylistStatus constant or valueOf throws; only ERROR_EXPANDING has an effect,
            // stopping the spinner.
            if (!"com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Every audio broadcast is ignored unless this playlist is in the service, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant or valueOf throws. Preparing
                // resets the position display, Stopped clears it, Playing refreshes it, Paused
                // starts the blinker.
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    case Preparing:
                        if (Radio93940.this.audioService != null) {
                            String title = Radio93940.this.audioService.getNowPlayingText();
                            Radio93940.this.setTrackTitle(title);
                        }
                        Radio93940.this.updatePlayPauseButtons(true);
                        if (Radio93940.this.blinker != null && Radio93940.this.timeView != null) {
                            Radio93940.this.blinker.stop();
                            Radio93940.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio93940.this.seekBar != null) {
                            Radio93940.this.seekBar.setProgress(0);
                        }
                        Radio93940.this.setTimeText("0:00");
                        break;
                    // The seek bar is looked up here, so the progress loop and position broadcasts
                    // only move it after a stop has been seen.
                    case Stopped:
                        if (Radio93940.this.seekBar == null) {
                            Radio93940.this.seekBar = findViewById(R.id.seekbar);
                        }
                        if (Radio93940.this.seekBar != null) {
                            Radio93940.this.seekBar.setProgress(0);
                        }
                        Radio93940.this.setTimeText("0:00");
                        Radio93940.this.updatePlayPauseButtons(false);
                        if (Radio93940.this.blinker != null && Radio93940.this.timeView != null) {
                            Radio93940.this.blinker.stop();
                            Radio93940.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (Radio93940.this.statusText != null && !Radio93940.this.statusText.equals(getString(R.string.no_track))) {
                            Radio93940.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio93940.this.refreshPlaybackUi();
                        Radio93940.this.updatePlayPauseButtons(true);
                        if (Radio93940.this.blinker != null && Radio93940.this.timeView != null) {
                            Radio93940.this.blinker.stop();
                            Radio93940.this.timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time view then blinks until the next Preparing, Stopped or Playing state
                    // or onStop stops it.
                    case Paused:
                        Radio93940.this.updatePlayPauseButtons(false);
                        if (Radio93940.this.blinker != null) {
                            Radio93940.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio93940.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    Radio93940.this.seekBar.setProgress(seekPosition);
                    String label = TimeFormatter.format(seekPosition);
                    Radio93940.this.setTimeText(label);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app391346.extra.SEEK_POSITION", 0);
                    String label = TimeFormatter.format(seekPosition);
                    Radio93940.this.setTimeText(label);
                }
            } else if ("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track instead of a blank title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (Radio93940.this.audioService != null && Radio93940.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Radio93940.this.statusText != null && !Radio93940.this.statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";  // Don't overwrite with a stray now-playing text message change
                }
                Radio93940.this.setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev295341.app391346.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here; TRACK_CHANGED is excluded. A null message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio93940.this.setTrackTitle(errorMessage);
                }
            }
        }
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
     * Cached views, looked up lazily; titleView and seekBar are cleared in onStop and playTrackAt
     * so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;

    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service instance, so calls go straight to the
            // AudioService object.
            Radio93940.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Marking bound before refreshing lets playTrackAt, called below, refresh directly
            // instead of binding again.
            Radio93940.this.serviceBound = true;
            Radio93940.this.refreshPlaybackUi();

            if (Radio93940.this.audioService != null && Radio93940.this.isPlaylistPlaying()
                    && Radio93940.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Radio93940.this.blinker != null) {
                    Radio93940.this.blinker.start();
                }
            }

            // If the service already holds this same playlist, the activity adopts the service's
            // object so both share one current index; if the service has no playlist or an empty
            // one, it gets this one.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                }
                // A requested track always plays when the service connects, and both autoplay
                // flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // The first track plays only when the service is stopped, or paused on another
                // playlist.
                if (autoPlayFirst) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceStarting is not cleared here; onStop still unbinds when either flag is set.
            Radio93940.this.serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * When connected, the cache service is switched to "audio_cache.dat" before this list's
     * "Radio93940_cache.dat" is preloaded; on disconnect any pending cache session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio93940.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio93940.this.cacheBound = true;
            Radio93940.this.cacheService.switchFile("audio_cache.dat");
            Radio93940.this.cacheService.preload("Radio93940_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio93940.this.cacheBound = false;
            Radio93940.this.pendingCacheSession = null;
        }
    };

    protected RecyclerView recyclerView;
    private Playlist playlist;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys written here must match those read in onCreate; the scroll position of an open info
     * dialog is captured so onPrepareDialog can scroll back to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only saved while the info dialog is showing; otherwise onCreate's
        // default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of one already showing
     * rather than queuing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "Title (Composer, Conductor, Soloist)", leaving out empty parts. With only a
     * conductor and a soloist it gives "Title (Conductor, Soloist)". A shareable URI is appended
     * after a space. Without a title the URI alone is used. A non-empty result is wrapped in
     * listening_to; with neither title nor URI it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a composer and soloist but no conductor the result is "Title (Composer, Soloist)";
        // a title with none of the three stays as the bare title.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String composer = item.composer;
                String conductor = item.conductor;
                String solist = item.soloist;
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasConductor = (conductor != null && conductor.length() > 0);
                boolean hasSoloist = (solist != null && solist.length() > 0);
                if (hasComposer || hasConductor || hasSoloist) {
                    result = title;
                    result += " (";
                    if (hasComposer) {
                        result += composer;
                        if (hasConductor) {
                            result += ", ";
                            result += conductor;
                        }
                        if (hasSoloist) {
                            result += ", ";
                            result += solist;
                        }
                    } else if (hasConductor) {
                        result += conductor;
                        if (hasSoloist) {
                            result += ", ";
                            result += solist;
                        }
                    } else if (hasSoloist) {
                        result += solist;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // The URI is added only when the item says it may be shared, after a space when
                // some text is already there.
                if (item.isUriShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    View trackInfoView;

    /**
     * Dialog 2 is the track info view and dialog 3 the progress spinner shown while fetching; both
     * are built once and filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch with interruption and drops the
                // pending item, so the result is not shown later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the right fetch task for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider and a text view that are shown only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old height.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live items use StreamInfoTask unless their URI equals the stored invalid one;
                // assets read the file descriptor with AssetInfoTask; other items use MetaDataTask
                // on the URI.
                AudioItem current = pendingItem;
                if (current != null) {
                    if (current.source.isLive()) {
                        // A URI equal to lastInvalidHtml skips the network fetch and shows only
                        // title and description.
                        if (isNewInvalidHtml(current.uri)) {
                            pendingItem = current;
                            StreamInfoTask task = new StreamInfoTask(new Radio93940_StreamInfoCallback(this, current));
                            infoTask = task;
                            task.execute(new String[]{current.uri});
                        } else {
                            // Known bad 7.html
                            showTrackInfo(current, MediaResult.empty());
                        }
                    } else {
                        pendingItem = current;
                        if (current.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Radio93940_MetadataDisplay(this, current));
                            infoTask = task;
                            try {
                                String subFolder = playlist.audioFolder;
                                String path = current.uri;
                                // Assets are opened relative to the playlist's audio folder when
                                // it is set, so folder "radio" and URI "a.mp3" give "radio/a.mp3".
                                if (subFolder != null && !"".equals(subFolder)) {
                                    path = subFolder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // On failure the request is dropped. The progress dialog is
                                // replaced by the title and description through a post, which
                                // runs after the current prepare call returns.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio93940_TrackInfoFallback(this, current));
                                }
                            }
                        } else {
                            MetaDataTask task = new MetaDataTask(new Radio93940_MetadataDisplay(this, current));
                            infoTask = task;
                            task.execute(new String[]{current.uri});
                        }
                    }
                } else {
                    // With no pending item, the dialog is removed, a toast tells so and the error
                    // is logged.
                    if (handler != null) {
                        handler.post(new Radio93940_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set while the activity hands over state across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -- Options Menu --

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share action is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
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
        // The refresh action exists only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Without a menu item yet, refreshAnimating stays true and onCreateOptionsMenu calls this
     * again; once the spinner view is set the flag is cleared.
     */
    private void updateRefreshAction() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            refreshAnimating = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; shuffle items set the mode but still report not done, so they
     * also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            // Refresh saves the scroll and player state first, then rebuilds the playlist from
            // resources and starts the spinner.
            case R.id.refresh:
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio93940");
                Analytics.logEvent("Radio", "Refresh", null);
                done = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                } else
                    done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                } else
                    done = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                } else
                    done = false;
                break;
            // Share prefers the service's now-playing text plus the current item's shareable URI,
            // falls back to the playlist's current item, and finally to listening_to with the app
            // name.
            case R.id.share:
                String musicMessage = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        musicMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (musicMessage.length() > 0) {
                            musicMessage += " ";
                        }
                        musicMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the player is not ready but the playlist has a current row.
                    musicMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (musicMessage.length() == 0) {
                    musicMessage = getString(R.string.listening_to,
                            AppInfo.getName(this, defaultColor));
                }
                Intent musIntent = new Intent(Intent.ACTION_SEND);
                musIntent.setType("text/plain");
                musIntent.putExtra(Intent.EXTRA_TEXT, musicMessage);
                startActivity(musIntent);
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                done = true;
                break;
            default:
                done = false;
                break;
        }

        // Items this class does not handle are passed to the base class, which decides the return
        // value.
        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, registers
     * the receivers, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev295341.app391346.audio.action.START", null, Radio93940.this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app391346.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioReceiver == null) {
            // The service broadcasts arrive through LocalBroadcastManager, so only senders in this
            // app reach this receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app391346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app391346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed now in case the service was already bound; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index in this
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, so 0 is stored.
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == -1) {
                viewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", viewIndex);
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
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters receivers, and resets blinking and cached views; onStart reverses each
     * step.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio93940_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding while still starting releases the pending bind as well.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The time view is forced visible so a stopped blinker cannot leave it hidden.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // Cached title and seek bar are cleared so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancelling the task stops onPostExecute from running, so no result reaches the destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Removes the spinner view if the menu exists and clears the pending flag, so
     * onCreateOptionsMenu will not bring it back.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The same listener serves both buttons, so callers switch on which; cancelling with back goes
     * to the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick)
                .setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request codes are the menu types used by requestAndSetRingtone; a grant sets the pending row
     * as ringtone (1), notification (2) or alarm (4).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * A color of -1 means no swatch colour, so the controls keep their background; the text colour
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With -1 the icon colour comes from the toolbar theme's text colour; if the theme cannot
        // be found, iconColor keeps its earlier value.
        if (textColor == -1) {
            int themeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeId));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }
        // altIconColor starts as iconColor and is replaced by the theme's alternate colour when
        // the theme exists.
        altIconColor = iconColor;
        final int themeId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            altIconColor = ThemeAttributes.getAltColor(ThemeAttributes.obtainTheme(this, themeId), iconColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(iconColor);
        }
        button = findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player state, row by
     * row, and redraws the list afterwards if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Radio93940 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            // result turns true whenever a record is changed, which is what triggers the list
            // redraw in onPostExecute.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkCache = NetworkState.canCheckCache();
                boolean autoCache = NetworkState.canAutoDownload();
                if (activity.audioService != null) {
                    // Check cache, and determine whether each file is cached appropriately
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.none() stands in so no row
                    // matches as current.
                    AudioItem currentTrack = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled each row so onStop can end it between items.
                    for (int index = 0; index < trackCount && !isCancelled(); index ++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem queueItem = activity.cacheService.getItem(fromUri);
                                // A cached item whose file is missing is marked unsaved. The file
                                // check also requires checkCache, so when cache checks are not
                                // allowed every cached item is marked unsaved.
                                if (queueItem.cached) {
                                    boolean exists = checkCache && activity.cacheService != null && queueItem.fileName != null
                                            && queueItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else if (queueItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked saved if its file exists,
                                    // otherwise its state drops back to NONE.
                                    boolean exists = checkCache && activity.cacheService != null && queueItem.fileName != null
                                            && queueItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = queueItem.state;
                                // With auto-download allowed, queued rows that are downloadable
                                // and not live are handed to the download queue.
                                if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Just handle files that have been removed from the cache
                    int trackCount = activity.playlist.size();
                    // Without the audio service only the file checks run; player states are left
                    // as they are.
                    for (int index = 0; index < trackCount && !isCancelled(); index ++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem queueItem = activity.cacheService.getItem(fromUri);
                                if (queueItem.cached) {
                                    boolean exists = checkCache && activity.cacheService != null && queueItem.fileName != null
                                            && queueItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else if (queueItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = checkCache && activity.cacheService != null && queueItem.fileName != null
                                            && queueItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    if (exists) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task ran to completion and changed something.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
