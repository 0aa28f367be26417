/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can read progress from any context without a service instance. A successful load or
 * expand is stored in the static currentPlaylist, which expand and save then read, so an expand
 * only succeeds after a load or after setCurrentPlaylist. Cancel requests arrive in onStartCommand
 * on the main thread, which sets flags and cancels the active loader or expander. onHandleIntent
 * checks those flags after each long step.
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

public class Radio93940_PlaylistManager extends IntentService {
	
	/**
	 * Every action name starts with this prefix, and getActionPrefix exposes it. Extras use the
	 * separate EXTRA_PREFIX below.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev295341.app391346.Radio93940.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev295341.app391346.Radio93940.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		private static final String EXTRA_PREFIX = "com.mivorio.dev295341.app391346.PlaylistManager.extra.";
		private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
		private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Set in onCreate. Every result and error goes out through it, so only receivers in this app
	 * process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread replaces these for each request, and onDestroy and onStartCommand read
	 * them on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel request on the main thread and read by the worker after the load and before
	 * the expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance and can be read by callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status, which setStatus also writes to preferences. Error broadcasts
	 * send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio93940_PlaylistManager() { super("Radio93940_PlaylistManager"); }
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) { 
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	static boolean isExpanding(ContextWrapper context) { 
	    PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) { 
	    PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING; 
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	
	@Override 
	public void onCreate() { 
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save reuses the loader field, so while the status is SAVING the loader is left
		// running.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because the IntentService queues intents, so onHandleIntent
			// would only see this one after the current work had finished.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) 
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null) 
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading turns true as soon as
			// work begins.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the default is a day.
			long maxAgemillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAgemillisecs);
			// A cancel that arrives during loadPlaylist changes the outcome to CANCELLED_LOADING,
			// even if a playlist was read.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(pl != null) {
				if(pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when the load succeeds. A failed load
					// leaves the previous playlist in place.
					currentPlaylist = pl;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status set by loadPlaylist gives the reason: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = Radio93940_PlaylistManager.getCurrentPlaylist();
			String currentPlaylistId = null;
			if(pl != null) {
				currentPlaylistId = pl.id;
				// Missing resource-ID extras default to 0.
				int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set, and savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPl;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					expandedPl = null;
					return;
				} else {
					expandedPl = expandPlaylist(pl, resFiles, resTitles, resDescs, resTypes);
				}
				// The expander may have been cancelled from onStartCommand while expandPlaylist
				// was running.
				if(expander != null && expander.isCancelled()) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if(expandedPl != null) { 
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPl);
					if(expandedPl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save moves the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if(save) {
						savePlaylist(expandedPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				// There is no current playlist to expand, so the error carries neither a filename
				// nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Opens the file and compares its stored timestamp with the start time, reading the tracks
	 * only when the file is fresh enough. For example, with a limit of 86,400,000 ms and a file
	 * written 172,800,000 ms earlier, the status becomes STALE and the method returns null. A
	 * timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgemillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long startTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// On cancellation the status stays LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				long ageMillisecs = startTimeMillisecs - loader.timestampMillisecs;
				if(maxAgemillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgemillisecs)) {
					setStatus(PlaylistStatus.STALE);
					pl = null;
				} else {
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				    AudioService.onPlaylistLoaded(pl);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Builds a new playlist that keeps the id, title, author, image, description and link of pl,
	 * and adds tracks from four parallel string-array resources. The caller must supply valid IDs
	 * for all four arrays, because getStringArray throws Resources.NotFoundException for an ID
	 * that does not exist.
	 */
	private Playlist expandPlaylist(Playlist pl, int resFiles, int resTitles, int resDescs, int resTypes) {
		Playlist expandedPl = null;
		if(pl == null) return null;
		Resources res = getResources();
		if(res == null) return null;
		expander = new Playlist.PlaylistExpander(pl.id, pl.title);
		if(expander != null) {
            String[] mediaUrls = res.getStringArray(resFiles);
            String[] titles = res.getStringArray(resTitles);
            String[] descs = res.getStringArray(resDescs);
            String[] typeCodes = res.getStringArray(resTypes);
            expander.author = pl.author;
            expander.image = pl.image;
            expander.description = pl.description;
            expander.link = pl.link;
            expandedPl = expander.addTracks(mediaUrls, titles, descs, typeCodes).build();
        }
		return expandedPl;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the file. A null playlist or an empty
	 * filename reports ERROR_SAVING without writing anything.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if(loader == null) { 
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The action ends in "ERROR", and the current status name gives the reason. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The in-memory status changes first, then the stored copy is updated.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so the stored status is current
		// before the next broadcast goes out.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(PREFERENCES_STATUS_KEY, s.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
}
