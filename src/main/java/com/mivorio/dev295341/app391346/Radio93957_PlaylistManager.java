/*
 * Runs playlist work (loading from a file, expanding with tracks from resource arrays, saving to a
 * file) one intent at a time on the IntentService worker thread, with cancel requests handled
 * earlier in onStartCommand. The playlist being worked on is kept in the static currentPlaylist:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. Every step records its
 * progress through setStatus, which keeps a field and also persists it to shared preferences, so
 * the static isLoading, isExpanding and isSaving queries work from other components without a
 * service instance. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name.
 */
package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio93957_PlaylistManager extends IntentService {
    // IntentService constants
    static final String ACTION_PREFIX = "com.mivorio.dev295341.app391346.Radio93957.PlaylistManager",
        ACTION_LOAD         = ACTION_PREFIX + ".action.LOAD",
        ACTION_EXPAND       = ACTION_PREFIX + ".action.EXPAND",
        ACTION_SAVE         = ACTION_PREFIX + ".action.SAVE",
        ACTION_CANCEL       = ACTION_PREFIX + ".action.CANCEL",
        EXTRA_PREFIX        = "com.mivorio.dev295341.app391346.PlaylistManager",
        EXTRA_FILENAME      = EXTRA_PREFIX + ".extra.FILENAME",
        EXTRA_MAX_AGE       = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID  = EXTRA_PREFIX + ".extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX +".extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
        EXTRA_STATUS        = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Broadcast actions are built on the action prefix, so every result action starts with the
     * same string that getActionPrefix returns.
     */
    private final static String BROADCAST_PREFIX     = ACTION_PREFIX + ".broadcast";
    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT. NOT_LOADED and
     * ERROR carry the status name in EXTRA_STATUS as the reason.
     */
    final static String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + ".PLAYLIST_LOADED",
                        BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED",
                        BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED",
                        BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + ".PLAYLIST_SAVED",
                        BROADCAST_ERROR              = BROADCAST_PREFIX + ".ERROR";
    // Shared preferences
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev295341.app391346.Radio93957.PlaylistManager", STATUS_KEY = "STATUS";
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Instance variables
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand on the main thread cancels the loader and expander while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty, and is still there for a later EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value persisted under STATUS_KEY. broadcastError reads it, so it must be set
     * before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in the code shown. After a cancel, later LOAD and EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Radio93957_PlaylistManager() {
        super("Radio93957_PlaylistManager");
    }

    /**
     * Max age 0 skips the staleness check. When the extra is missing, onHandleIntent falls back to
     * one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio93957_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Adds a trailing dot, so callers can match any action or broadcast of this service by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled, or when the loader
     * reports an error. A cancel sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field, not a local variable, so onStartCommand and onDestroy can reach
        // this loader and cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a file stamped 90,000 ms ago with maxAge 60,000 gives age
                    // 90,000 > 60,000, so it is STALE. A timestamp in the future gives a negative
                    // age and is also treated as stale.
                    long age = now - loader.timestampMillisecs;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set and AudioService is told before onHandleIntent sends the LOADED
                    // broadcast, so listeners see the final status.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the most recent setStatus from any service
     * instance. EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand request may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // The broadcast manager is created here so it exists before any onHandleIntent, and every
        // outcome sends through it.
        super.onCreate();
        // Create a broadcast manager for sending broadcasts to other components
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so the file write is left to run.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Get the PlaylistManager's shared preferences
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // Set up the preferences' editor
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the status to the preferences
                editor.putString(STATUS_KEY, status.name());
                // Commit the preferences
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored strings come from name(), so valueOf
     * maps them back to the same constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the PlaylistManager's shared preferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** {@inheritDoc} */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading is true during the whole load attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over any result, even a
                    // playlist that loaded successfully.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // On success the playlist becomes currentPlaylist before the broadcast, so
                        // receivers can fetch it through getCurrentPlaylist.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentOut = new Intent();
                                intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio93957_PlaylistManager.setCurrentPlaylist(playlist);
                                intentOut.putExtra(EXTRA_FILENAME, filename);
                                intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentOut);
                            }
                        } else {
                            // A null result means loadPlaylist already set STALE, NOT_FOUND or
                            // ERROR_LOADING, and that value is sent as the reason.
                            Intent intentOut = new Intent();
                            intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            intentOut.putExtra(EXTRA_STATUS, status.name());
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentOut);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isLoading and isSaving both true until a final status replaces
                // it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a playlist set by an earlier LOAD or by setCurrentPlaylist.
                // Without one, the else branch reports ERROR_EXPANDING with no filename or id.
                Playlist unexpandedPlaylist = Radio93957_PlaylistManager.getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    String id = unexpandedPlaylist.id;
                    // A missing resource id extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename this check passes, so with the flag set, savePlaylist is
                    // still called and reports ERROR_SAVING. Only an empty string skips saving.
                    boolean saveAfterExpanding = !"".equals(outFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = unexpandedPlaylist.description;
                                expander.copyright = unexpandedPlaylist.copyright;
                                expander.author = unexpandedPlaylist.author;
                                expander.image = unexpandedPlaylist.image;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during build wins over a built playlist, and the original id is
                    // reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            // The order is status, AudioService, currentPlaylist, broadcast, then
                            // the optional save. The SAVED broadcast therefore always follows
                            // EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent intentOut = new Intent();
                                intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio93957_PlaylistManager.setCurrentPlaylist(playlist);
                                intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentOut);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, outFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the current playlist. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio93957_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Has been handled in onStartCommand().
            }
        }
    }

    /** {@inheritDoc} */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expansion that is already running instead of waiting behind it. The CANCEL
        // intent is still queued and does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it
     * replaces loader with one that holds the playlist; onDestroy spares it while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast the Intent.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current status name is sent as the reason. The filename and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the Intent.
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
