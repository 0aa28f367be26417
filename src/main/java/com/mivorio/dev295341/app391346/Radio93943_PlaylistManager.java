/*
 * Loads a playlist from a file, expands the current playlist into tracks from string-array
 * resources, and saves a playlist, reporting each outcome as a local broadcast. LOAD, EXPAND and
 * SAVE run one at a time on the IntentService worker thread in onHandleIntent. A CANCEL intent is
 * caught earlier, on the main thread in onStartCommand, where it sets the volatile flag and
 * cancels the live loader and expander. The static currentPlaylist links the steps: building a
 * loaded or expanded intent sets it, and EXPAND and SAVE read it. Status is kept both in a field
 * and in shared preferences, so the static queries such as isLoading can read it from any context.
 */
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

public class Radio93943_PlaylistManager extends IntentService {

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev295341.app391346.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.mivorio.dev295341.app391346.PlaylistManager.extra.STATUS";

	/**
	 * Shared across the process. It is replaced by setCurrentPlaylist and by the loaded and
	 * expanded intent builders, and it is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev295341.app391346.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PREFIX = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager.";

	private static final String PREFERENCES_PREFIX = "com.mivorio.dev295341.app391346.Radio93943.PlaylistManager";

	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * EXPAND reads these as string-array resource ids. An extra that is absent reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app391346.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app391346.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds the value setStatus last wrote to preferences. Error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// Loads the playlist
	private volatile PlaylistLoader playlistLoader;

	// Expands the playlist
	private volatile PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio93943_PlaylistManager() {
		super("Radio93943_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A max age of 0 means loadPlaylist applies no age limit. If this extra were absent,
	 * onHandleIntent would use the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93943_PlaylistManager.class);
		intent.putExtra(Radio93943_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio93943_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while SAVING because savePlaylist also stores its saver in
		// playlistLoader.
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.State.CANCELLED;

		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 /*default to 1 day*/);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Any of three cancel signals (the flag, a cancelled loader or a cancelled
					// expander) turns the result into CANCELLED_LOADING with an error broadcast,
					// even when a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							// Send a broadcast
							Intent loadedIntent = createPlaylistLoadedIntent(filename, playlist);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// Carries whatever status loadPlaylist left, for example STALE or
							// NOT_FOUND.
							Intent notLoadedIntent = createPlaylistNotLoadedIntent(filename, status);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(filename, null);
					}

				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// The static is copied once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before expansion starts ends the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Expand it
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the playlist's id, title and metadata, plus the
							// four parallel resource arrays, and builds a new playlist.
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesArrayRes);
								String[] titlesArray = resources.getStringArray(titlesArrayRes);
								String[] descriptionsArray = resources.getStringArray(descriptionsArrayRes);
								String[] trackTypesArray = resources.getStringArray(tracktypesArrayRes);
								PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Checked after build, so a cancel that arrives during addTracks wins over a
					// finished result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also goes out in the
						// broadcast and becomes currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null) {
							// Send a broadcast
							Intent expandedIntent = createPlaylistExpandedIntent(expandedPlaylist);
							broadcastManager.sendBroadcast(expandedIntent);
						}

	                    if (saveAfterExpanding) {
	                        // Runs after the expanded broadcast, so receivers see EXPANDED before
	                        // SAVING and SAVED.
	                        savePlaylist(expandedPlaylist, filename);
	                    }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Always saves currentPlaylist. A null playlist or an empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist from a file.
	 * 
	 * @param filename Name of file 
	 * @param maxAgeMilliSeconds Maximum age of the file, or 0 for no limit
	 * @return the playlist, or null if it is stale, missing, cancelled or could not be read
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {

		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			final long timeNow = System.currentTimeMillis();
			
			playlistLoader.open(this, filename);
			
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Example: a file written two hours ago gives an age of 7,200,000 ms, which is under a
			// one-day limit of 86,400,000, so the file is read. A timestamp later than now gives a
			// negative age, which counts as stale.
			final long fileTimestamp = playlistLoader.timestampMillisecs;
			final long ageMilliSeconds = (timeNow - fileTimestamp);

			if (maxAgeMilliSeconds > 0) {
	 			if (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds) {
					setStatus(PlaylistStatus.STALE);
					return null;
	 			}
			}
			// AudioService gets the playlist here, before onHandleIntent sends the loaded
			// broadcast.
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException because it is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}  catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader points cancel and onDestroy at this saver.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The saved broadcast carries only the filename.
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,  null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a status read straight after this sees the new value.
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, plus whichever of filename and playlist id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a null playlist. Otherwise it makes the playlist current, so building the
	 * intent also publishes it to EXPAND and SAVE.
	 */
	static Intent createPlaylistLoadedIntent(final String filename, Playlist playlist) {
		if (playlist == null) {
			return null;
		}
	
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		return intent;
	}

	/**
	 * Has no playlist id extra, because no playlist exists in this case.
	 */
	static Intent createPlaylistNotLoadedIntent(final String filename, PlaylistStatus status) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		return intent;
	}

	/**
	 * Sets currentPlaylist as the loaded builder does, but sends only the playlist id, with no
	 * filename.
	 */
	static Intent createPlaylistExpandedIntent(Playlist playlist) {
		if (playlist == null) {
			return null;
		}
	
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes queued intents one at a time, so
			// it would see a cancel only after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			} 
		}		
		// The intent is still passed to super, which queues it; in onHandleIntent, CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These static queries read the status from preferences, so they need no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string is a PlaylistStatus name written by setStatus. valueOf throws
			// IllegalArgumentException for any other string.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

}
