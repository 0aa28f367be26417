/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast. The
 * current playlist sits in a static field shared with the rest of the app: a load or an expansion
 * replaces it only on success, and a save writes it out. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static helpers can query progress
 * without the service instance. A cancel intent is acted on at once on the main thread by flagging
 * the running loader or expander.
 */
package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio73063_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev295341.app391346.Radio73063.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev295341.app391346.Radio73063.PlaylistManager";
	private static final String PARAM_FILENAME = "com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE = "com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PARAM_STATUS = "com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a load request with a maximum age of zero, which loadPlaylist treats as no age limit:
	 * 0 * 86,400,000 ms is 0, so the file is read whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio73063_PlaylistManager.class);
		long millisecsInDay = 1 * 24 * 60 * 60 * 1000;
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE, 0 * millisecsInDay);
		return intent;
	}

	/**
	 * Static, so it outlives a service instance; written from the worker thread here and also by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields from the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared in this class, so any later load or expand handled
	 * by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// Cancel is handled here, before queuing, because the worker thread may be busy with the
		// running request; the intent still goes to super and later reaches onHandleIntent, which
		// has no branch for it.
		String action = intent == null ? null : intent.getAction();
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
		return super.onStartCommand(intent, flags, startID);
	}

  @Override
  public void onDestroy() {
		// A save under way is not marked cancelled, so shutting down does not interrupt it;
		// pending or running loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
  }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts both here and in isSaving, since an expansion may be followed by a save
	 * when the intent asks for it.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context; an
	 * absent key gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the new status to SharedPreferences so it can easily be retrieved later.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit blocks the worker thread until the value is written out.
				editor.commit();
			}
		}
	}

	public Radio73063_PlaylistManager() {
		super("Radio73063_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Used only when the intent carries no max-age extra: 24*60*60*1000 = 86,400,000
				// ms, one day.
				long defaultMaxAge = 24 * 60 * 60 * 1000;
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE, defaultMaxAge);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is still discarded and currentPlaylist stays as it was.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intentLoaded.putExtra(PARAM_FILENAME, filename);
							intentLoaded.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentLoaded);
						}
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentNotLoaded.putExtra(PARAM_STATUS, status.name());
						intentNotLoaded.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once from the static field, so a concurrent setCurrentPlaylist cannot swap
				// the playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistName = playlist.id;
					Resources resources = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					int filesResID = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PARAM_FILENAME);
					// An empty filename turns saving off; a null one does not, so savePlaylist
					// later reports ERROR_SAVING for it.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist == null ? null : playlist.id);
						return;
					} else if (playlist == null || (resources = getResources()) == null) {
					} else {
						// The new expander copies id, title, author, album, image and genre from
						// the loaded playlist, then adds tracks from the four string arrays and
						// builds a new playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null) {
						} else {
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descriptions = resources.getStringArray(descriptionsResID);
							trackTypes = resources.getStringArray(trackTypesResID);
							expander.author = playlist.author;
							expander.album = playlist.album;
							expander.image = playlist.image;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrived while tracks were being added wins over a built
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}

						// When saving runs here, status goes EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				} else {
					// Nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// Kept in the field so a cancel request or onDestroy can reach it while open or
		// readPlaylist runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled loader that has not failed sets no status here, leaving LOADING;
				// onHandleIntent then reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadTime = loader.timestampMillisecs;
					long age = now - loadTime;
					// Example: maxAge 86,400,000 and a timestamp two days old give age
					// 172,800,000, so STALE; a future timestamp gives a negative age and is STALE
					// too unless maxAge is zero or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with one holding the playlist lets onDestroy see it, and while
			// status is SAVING it is left uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
