package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev295341.app391346.Playlist.PlaylistExpander;
import com.mivorio.dev295341.app391346.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Results go out as
 * local broadcasts, and the status is stored in SharedPreferences so the static is* methods can
 * read it from other components.
 */
public class Radio93942_PlaylistManager extends IntentService {

    private static final String _BROADCAST_ACTION_PREFIX =
            "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.broadcast.";
    static final String _BROADCAST_PLAYLIST_LOADED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String _BROADCAST_PLAYLIST_NOT_LOADED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String _BROADCAST_PLAYLIST_EXPANDED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String _BROADCAST_PLAYLIST_SAVED =
            _BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String _BROADCAST_ERROR =
            _BROADCAST_ACTION_PREFIX + "ERROR";

    static final String _ACTION_PREFIX =
            "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.action.";
    static final String _ACTION_LOAD = _ACTION_PREFIX + "LOAD";
    static final String _ACTION_SAVE = _ACTION_PREFIX + "SAVE";
    static final String _ACTION_EXPAND = _ACTION_PREFIX + "EXPAND";
    static final String _ACTION_CANCEL = _ACTION_PREFIX + "CANCEL";

    private static final String _EXTRA_PREFIX =
            "com.mivorio.dev295341.app391346.PlaylistManager.extra.";
    private static final String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
    private static final String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String _EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
    private static final String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String _EXTRA_SAVE_AFTER_EXPANDING =
            _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String _EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int. It applies only when a LOAD
     * intent has no max-age extra.
     */
    private static final String _DEFAULT_MAX_AGE_MILLISECS = String.valueOf(24*60*60*1000);

    private static final String _PLAYLIST_MANAGER_PREFS_NAME =
            "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager";
    private static final String _PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * The fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, this stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance, which stops itself when its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Radio93942_PlaylistManager() {
        super("Radio93942_PlaylistManager");
    }

    /**
     * Creates an Intent to start this service with the ACTION_LOAD action and no age limit.
     * @param context A Context object to create the Intent with.
     * @param filename The name of the file to load.
     * @return The created Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(_ACTION_LOAD, null, context,
                Radio93942_PlaylistManager.class);
        intent.putExtra(_EXTRA_FILENAME, filename);
        // Stored as a long so getLongExtra reads it; an int extra would fall back to the one-day
        // default. Zero means no age limit.
        intent.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist data from the specified (filename). If (maxAge) is positive, only
     * playlists that are not older than (maxAge) will be returned.
     * @param filename The name of the file to load the playlist data from.
     * @param maxAge The maximum age in milliseconds, or zero or less for no limit.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            // Age is measured from the time the load began. A timestamp in the future gives a
            // negative age, which counts as stale. Example: with maxAge 86,400,000 and a file
            // saved 90,000,000 ms ago, the status becomes STALE.
            long now = System.currentTimeMillis();
            try {
                loader.open(this, filename);

                // A cancelled load returns null and leaves the status as the caller set it; a
                // failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestampMillisecs;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass; the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the prefix shared by the action and broadcast names of this manager.
     * @return The prefix as a String.
     */
    public static String getActionPrefix() {
        // This literal must match the start of the action and broadcast prefixes above. Extra
        // names use _EXTRA_PREFIX, which this prefix does not cover.
        return "com.mivorio.dev295341.app391346.Radio93942.PlaylistManager.";
    }

    /**
     * Sets the current playlist in PlaylistManager. This does the same thing as a successful load
     * or expansion operation would do.
     * @param newCurrentPlaylist The Playlist instance to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Saves the instance of Playlist to the specified file.
     * @param playlist The Playlist instance to save.
     * @param filename The name of the file the playlist data should be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, or a null or empty filename, gives ERROR_SAVING. The broadcast may
        // then carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any earlier one, so a CANCEL arriving now flags this loader.
        // onDestroy leaves it alone while the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent saveIntent = new Intent();
            saveIntent.setAction(_BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(_EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(saveIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     * broadcastError reports this.status, so call this first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(_PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus last stored.
        errorIntent.putExtra(_EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Returns the current status of the expander process.
     * @param context A context through which SharedPreferences can be accessed.
     * @return True if PlaylistManager is in the process of expanding a playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a reference to the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether a load or expand operation is currently in progress.
     * @param context A context through which SharedPreferences can be accessed.
     * @return True if a load or expand operation is in progress, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a save or expand operation is currently in progress.
     * @param context A context through which SharedPreferences can be accessed.
     * @return True if a save or expand operation is in progress, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException on a stored
     * name that is not a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(_PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(_PREF_STATUS)) {
            String statusName = preferences.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only pending or running loads and expands are
        // cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(_EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS,
                        Long.parseLong(_DEFAULT_MAX_AGE_MILLISECS));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation flag turns the result into CANCELLED_LOADING, even when a
                // playlist was loaded.
                if (cancelled || loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(_BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only by a successful, uncancelled load.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(_EXTRA_FILENAME, filename);
                        loadIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                    return;
                }
                // LOAD failed -- broadcast it
                Intent loadFailedIntent = new Intent();
                loadFailedIntent.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
                loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadFailedIntent.putExtra(_EXTRA_STATUS, status.name());
                loadFailedIntent.putExtra(_EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(loadFailedIntent);
            } else if (_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from currentPlaylist, so a prior LOAD or setCurrentPlaylist is
                // required.
                Playlist unexpandedPlaylist = currentPlaylist;
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing id stays 0, and getStringArray(0) throws Resources.NotFoundException,
                // so callers must supply all four ids.
                int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(_EXTRA_FILENAME);
                // An empty filename or a missing flag turns the save off. A null filename passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(unexpandedPlaylist.id,
                                unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = unexpandedPlaylist.description;
                            expander.genre = unexpandedPlaylist.genre;
                            expander.author = unexpandedPlaylist.author;
                            expander.image = unexpandedPlaylist.image;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist also
                    // becomes below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(_BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandIntent.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the stored status then moves
                    // on to SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            } else if (_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(_EXTRA_FILENAME));
            } else if (_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent runs intents in
            // order and would reach CANCEL only after the work it is meant to stop. The intent is
            // still queued by super and ignored there.
            if (_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
