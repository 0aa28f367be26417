/*
 * Keeps the cache map of downloaded audio items for one named cache file and drives downloads,
 * deletions, loads and saves through other services, reacting to their local broadcasts. Requests
 * come in through onStartCommand or the public methods. Each download raises activeDownloads and
 * puts the service in the foreground; the downloader and updater receivers lower the count again,
 * and at zero they save a changed map and leave the foreground. The map, currentFileName,
 * pendingUris and the saving and loading names are shared by every receiver and method.
 * startSaving registers the map in the static registry by file name before starting the saver,
 * which receives only that name.
 */
package com.mivorio.dev295341.app391346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service through the actions in onStartCommand and as a bound one, since
 * onBind hands out a ServiceBinder around this instance.
 */
public class AudioCacheService extends Service implements CacheCallback {
	/**
	 * Actions accepted by onStartCommand; ACTION_START only brings the service up.
	 */
	public static final String ACTION_START = "com.mivorio.dev295341.app391346.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev295341.app391346.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev295341.app391346.AudioCache.action.DELETE";
	/**
	 * EXTRA_FROM_URI carries the remote URI, which is the key of each item in the cache map.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev295341.app391346.extra.FROM_URI";
	static final String EXTRA_FILENAME = "com.mivorio.dev295341.app391346.extra.FILENAME";
	static final String EXTRA_FILE = "com.mivorio.dev295341.app391346.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev295341.app391346.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev295341.app391346.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev295341.app391346.extra.AUTOPLAY_INTENT";

	/**
	 * Broadcast actions this service sends through LocalBroadcastManager, so they reach only
	 * receivers inside this app's process.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app391346.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev295341.app391346.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev295341.app391346.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev295341.app391346.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app391346.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev295341.app391346.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_SAVED = "com.mivorio.dev295341.app391346.AudioCache.broadcast.SAVED";
	static final String BROADCAST_LOADED = "com.mivorio.dev295341.app391346.AudioCache.broadcast.LOADED";
	static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev295341.app391346.AudioCache.broadcast.STATUS_CHANGE";

	static final String EXTRA_STATUS = "com.mivorio.dev295341.app391346.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev295341.app391346.extra.TO_PATH";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app391346.extra.ERROR_MESSAGE";

	/**
	 * ACTION_SET_ITEM is accepted by onStartCommand but does nothing there.
	 */
	static final String ACTION_SAVE_CACHE = "com.mivorio.dev295341.app391346.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.mivorio.dev295341.app391346.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SET_ITEM = "com.mivorio.dev295341.app391346.AudioCache.action.SET_ITEM";
	/**
	 * EXTRA_MERGE_AND_DELETE marks a loader request from preload, whose result is merged into the
	 * current map and whose file is then deleted; EXTRA_ONLY_IF_CHANGED makes ACTION_SAVE_CACHE
	 * skip the save when hasChanged is false.
	 */
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev295341.app391346.extra.MERGE_AND_DELETE";
	static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev295341.app391346.extra.ONLY_IF_CHANGED";

	/**
	 * Sent to AudioCacheUpdater to record a finished download in a cache file other than the
	 * current one.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev295341.app391346.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * lastSaveTime only moves when the saver confirms the save it was asked for, so a failed or
	 * cancelled save leaves the map counted as changed. It takes the time that save began, so a
	 * change made while the save ran still counts.
	 */
	private boolean hasChanged()
	{
		// Example: a change at 1000 ms, then a save that starts at 1200 ms and is confirmed, sets
		// lastSaveTime to 1200, so this returns false; a change at 1300 ms during that save leaves
		// 1300 > 1200 and returns true.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once by getDownloadNotification and reused for the foreground start and every progress
	 * update.
	 */
	private NotificationCompat.Builder downloadNotification;
	private NotificationManager notificationManager;
	/**
	 * Both times start at 0, so a fresh service reports no change until a status change, load or
	 * merge stamps lastChangeTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime only when SAVED arrives for the same
	 * file.
	 */
	private long saveStartTime;
	/**
	 * The cache file whose data cacheMap holds; it stays empty until a file is named. download()
	 * stamps it on each request, so the receivers can tell whether a result belongs to this map.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save ends. Every saver outcome loads and clears a non-empty
	 * value; startLoading and the loader's LOADED handling also clear it when they act on the same
	 * name.
	 */
	private String pendingFileName = "";
	/**
	 * The files whose load or save is in flight, or empty when none is. They drop repeated
	 * requests for the same file and make the receivers ignore results for any other file.
	 */
	private String loadingFileName;
	private String savingFileName;
	
	final boolean isPending(String uri)
	{
		// Returns false whenever the set is null, which is how the receivers leave it once the
		// last pending URI is removed.
		return pendingUris != null && uri != null && pendingUris.contains(uri);
	}
	
	/**
	 * Creates the set on first use. ArraySet ignores duplicates, so a URI counts once however many
	 * DOWNLOADING broadcasts arrive for it.
	 */
	private void addPending(String uri)
	{
		if(pendingUris == null) {
			pendingUris = new ArraySet<>();
		}
		pendingUris.add(uri);
	}
	
	/**
	 * URIs whose download is still running as far as this service knows; with isCurrent,
	 * membership decides whether a terminal broadcast lowers activeDownloads. Null and empty both
	 * mean none.
	 */
	private Set<String> pendingUris;
	/**
	 * Downloads started by download() and not yet ended. Each receiver clamps it at zero, and
	 * reaching zero triggers saveIfChanged and stopForeground(true), which also removes the
	 * notification.
	 */
	private int activeDownloads;

	/**
	 * Shared by all instances and keyed by cache file name; it is created on the first registerMap
	 * call.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public static void registerMap(String filename, AudioCacheMap map)
	{
		// A null or empty name is ignored; a null map removes the entry, so registerMap("a", null)
		// unregisters "a".
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getMap(String filename)
	{
		// Returns null for a null or empty name, before any registration, or when nothing is
		// registered under the name.
		AudioCacheMap map = null;
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and is
	 * unregistered and set to null in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them can run earlier.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * An outside listener that itemListener forwards each status change to when it is non-null.
	 */
	private CacheCallback.StatusListener statusListener;
	/**
	 * Attached as deleteListener to every map this service adopts; it turns the map's delete
	 * results into DELETED broadcasts or ERROR broadcasts with a localized message.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String key, String filePath, boolean success)
		{
			if(success) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Replaced by setCurrentFile and by preload merges. onCreate attaches itemListener, and
	 * onDestroy sets it to null, after which the public accessors return their defaults.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	private CacheCallback.StatusListener itemListener = new CacheCallback.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state)
		{
			// Stamping the time here makes the next saveIfChanged write the map.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);
			if(statusListener != null) {
				statusListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Handles the downloader's five broadcasts. A result counts for this service when it was
	 * requested for currentFileName (isCurrent) or when the current map tracks its URI, even if
	 * another file name was stamped on it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();
			// The cache file name that download() stamped on the request.
			String toFilename = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = toFilename != null && toFilename.equals(currentFileName);
			if("com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrent || cacheMap.isTracked(uri)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
						// A tracked download started elsewhere also joins the pending set, so its
						// end lowers activeDownloads too; the clamp at zero keeps the count from
						// going negative.
						addPending(uri);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_DOWNLOADING);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FROM_URI, uri);
						broadcast.putExtra(EXTRA_TO_PATH, filePath);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if("com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0) {
					boolean decActiveCount = false;
					if(isCurrent || cacheMap.isTracked(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setSaved(key, true);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch(PendingIntent.CanceledException e) {
									// the autoplay target is gone; nothing to start
								}
							}
						}
						// Worked out before the URI leaves pendingUris, because isPending would be
						// false afterwards.
						decActiveCount = isCurrent || isPending(key);
						if(pendingUris != null) {
							pendingUris.remove(key);
							if(pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						// The DOWNLOADED broadcast goes out before the count check, so listeners
						// hear about downloads that do not lower the count.
						AudioCacheService.this.broadcastDownloaded(key, filePath);
						if(decActiveCount) {
							activeDownloads--;
							// Example: two downloads bring the count to 2; the first DOWNLOADED
							// takes it to 1 and the service stays in the foreground; the second
							// takes it to 0, which saves a changed map and leaves the foreground.
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This also runs when the current map tracks the key, so the download is
					// recorded in both the current map and the file it was requested for.
					if(!isCurrent) {
						// the download belongs to another cache file, so record it there
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// The forward needs a file name, a key and a path; without one of them the
						// download is recorded in no other file.
						if(toFilename != null && toFilename.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
							Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null) {
								// The downloader's extras, including the autoplay flag and intent,
								// are copied first and then the file name, key and path are set
								// over them.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev295341.app391346.extra.AUDIO_CACHE_FILENAME", toFilename);
							updaterIntent.putExtra("com.mivorio.dev295341.app391346.extra.KEY", key);
							updaterIntent.putExtra("com.mivorio.dev295341.app391346.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// Only the last segment of the path is shown: "/a/b/c.mp3" gives "c.mp3". A backslash
			// is used only when there is no slash, and a path without either is shown whole.
			if("com.mivorio.dev295341.app391346.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrent || cacheMap.isTracked(uri)) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev295341.app391346.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.mivorio.dev295341.app391346.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = "";
						if(toPath != null) {
							int pos = toPath.lastIndexOf('/');
							if(pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							if(pos >= 0) {
								filename = toPath.substring(pos + 1);
							} else {
								filename = toPath;
							}
						}
						NotificationCompat.Builder nb = getDownloadNotification();
						// When an extra is missing, its byte count defaults to 0.
						Notification notification = nb.setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
						// This is the same id as startForeground, so each update replaces the
						// foreground notification instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// A tracked item is marked CANCELLED, but the count falls only for the current file or
			// a pending URI, the same rule DOWNLOADED uses.
			if("com.mivorio.dev295341.app391346.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrent || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
						if(isCurrent || isPending(uri)) {
							if(pendingUris != null) {
								pendingUris.remove(uri);
								if(pendingUris.isEmpty()) {
									pendingUris = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if("com.mivorio.dev295341.app391346.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrent || cacheMap.isTracked(uri)) {
						cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
						// The downloader's message goes out with the URI in EXTRA_FILE; without one
						// a blank error is sent.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							broadcast.putExtra(EXTRA_FILE, uri);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}
						// Same rule as for cancellation: the count falls only for downloads of the
						// current file or pending URIs.
						if(isCurrent || isPending(uri)) {
							if(pendingUris != null) {
								pendingUris.remove(uri);
								if(pendingUris.isEmpty()) {
									pendingUris = null;
								}
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any file but savingFileName are ignored. All three outcomes clear
	 * savingFileName, so startSaving's duplicate check does not block the next save of that file,
	 * and then start any load held in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if(key != null && key.equals(savingFileName)) {
					// Only a confirmed save moves lastSaveTime, and it moves to the start time, so
					// changes made during the save still count.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, key);
					broadcastManager.sendBroadcast(broadcast);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						// startLoading clears pendingFileName itself when it starts; the
						// assignment after it also clears the name when startLoading skips because
						// that file is already loading.
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if(key != null && key.equals(savingFileName)) {
					broadcastCancelled(key);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if(key != null && key.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED comes in two modes. The merge-and-delete mode answers preload and folds another
	 * file's data into the current map. The plain mode answers startLoading for currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// A merge load of the current file is ignored; preload never asks for it.
						if(!filename.equals(currentFileName)) {
							// If no map is registered under the loaded file's name, the merge does
							// nothing at all.
							AudioCacheMap map = AudioCacheService.getMap(filename);
							if(map != null) {
								if(map != null) {
									map.deleteListener = mapListener;
									map.statusListener = itemListener;
									// merge is called on the loaded map with the current map as
									// its argument. The loaded map then becomes cacheMap and is
									// registered under currentFileName, not under its own name.
									if(map != cacheMap && cacheMap != null) {
										map.merge(cacheMap);
									}
									cacheMap = map;
									registerMap(currentFileName, cacheMap);
								}
								// the merged cache file is no longer needed
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new CacheDeleteCallback(AudioCacheService.this, path));
									task.execute(path);
								}
								// The flag makes later preload calls skip this file now that it is
								// being deleted.
								markNotFound(AudioCacheService.this, filename);
								// Removes the entry under the old name, so the merged map is
								// registered only under currentFileName.
								if(filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								// Stamping the time makes the next saveIfChanged write the merged
								// map into the current file.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A plain load counts only when it is for currentFileName; a result for a
						// file switched away from is dropped.
						if(filename.equals(currentFileName)) {
							// setCurrentFile now finds the map the loader registered, attaches
							// both listeners and merges in the placeholder map, which holds any
							// items added while the load ran.
							setCurrentFile(filename, true);
							if(filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FILENAME);
				if(key != null && key.equals(loadingFileName)) {
					broadcastCancelled(key);
					loadingFileName = "";
				}
			}
			// For a preload the missing file is flagged so later preloads skip it; for a plain
			// load of the loading file an error is broadcast.
			if("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if(filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from a preload are dropped and the file is not flagged, so a later
				// preload asks for it again.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if(filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads forwarded to another cache file. SAVED
	 * always broadcasts DOWNLOADED, but the count falls only when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.PATH");
					// The autoplay flag and intent arrive here because the forward copied the
					// downloader's extras.
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch(PendingIntent.CanceledException e) {
								// the autoplay target is gone; nothing to start
							}
						}
					}
					boolean decActiveCount = isPending(key);
					if(decActiveCount) {
						if(pendingUris != null) {
							pendingUris.remove(key);
							if(pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingUris != null) {
							pendingUris.remove(key);
							if(pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingUris != null) {
							pendingUris.remove(key);
							if(pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private NotificationCompat.Builder getDownloadNotification()
	{
		// The builder is created once and reused, so text and progress set on it carry over to the
		// next build; download() resets the text to "" before going to the foreground. Its
		// "audio_cache" channel is created in onCreate on Android O and later.
		if(downloadNotification == null) {
			downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return downloadNotification;
	}

	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0) {
			// Stores "notfound_" plus the file name as true in the "AudioCacheService"
			// preferences; for "c1" the key is "notfound_c1". apply writes in the background, and
			// preload reads the same key. It is static, so it takes the context as a parameter.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	final void broadcastError()
	{
		// Sends no message and an empty EXTRA_FILE, so receivers cannot tell which item failed.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This and the broadcast helpers below only build and send local broadcasts through
	 * broadcastManager.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A map registered for the file is adopted, with both listeners attached and the current map
	 * merged in when merge is true. Otherwise an empty map is registered and a load is started;
	 * its LOADED result calls this again with merge true. Both paths set currentFileName.
	 */
	private void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap map = getMap(filename);
		if(map != null) {
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			// switchFile passes merge false: it has already handed the old map to a save under the
			// old name, so the old map is not folded into the new file.
			if(merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		} else {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			registerMap(filename, cacheMap);
			startLoading(filename);
		}
		currentFileName = filename;
	}

	/**
	 * This and the accessors below do nothing, or return false, "" or CacheItem.empty(), once
	 * onDestroy has set cacheMap to null.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	private void saveCache(String filename)
	{
		// Saves whatever map is current under the given name, which may differ from
		// currentFileName.
		startSaving(filename, cacheMap);
	}

	private void saveIfChanged()
	{
		if(hasChanged()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * A save is skipped while one for the same file is running. The map is registered under the
	 * name first, because the saver receives only the name. Example: a second call for "a" during
	 * a save of "a" is dropped, and any change after saveStartTime leaves hasChanged true, so a
	 * later saveIfChanged saves again.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(filename, cacheMap);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts a service to load the cache metadata from storage
	 * @param filename The cache metadata filename
	 */
	final void startLoading(String filename)
	{
		// A request for the file already loading is dropped; loadingFileName is cleared only by a
		// loader result or onDestroy.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(intent);
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	public final boolean isDownloaded(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	public final boolean isTracked(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.isTracked(fromUri);
		}
		return false;
	}

	public final void setItemSaved(String fromUri, boolean saved)
	{
		if(cacheMap != null) {
			cacheMap.setSaved(fromUri, saved);
		}
	}

	public final String getFilePath(String fromUri)
	{
		if(cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	public final CacheItem getItem(String uri)
	{
		if(cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final void setProgress(String uri, int progress)
	{
		if(cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	public final void switchFile(final String filename)
	{
		// The same file does nothing. With no current file yet, the file is adopted with a merge,
		// so items gathered before any file was named join it. Otherwise the old map is registered
		// and saved under its own name before switching without a merge. With a null map the
		// switch happens directly.
		if(filename.length() > 0) {
			if(cacheMap != null) {
				if(filename.equals(currentFileName)) {
					return;
				}
				if(currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				registerMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			setCurrentFile(filename, false);
		}
	}

	public final boolean enqueueDownload(String fromUri)
	{
		// A plain request: no overwrite and no autoplay.
		return download(fromUri, false, false, null);
	}

	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Returns true when a download starts, when the URI is already pending, or when the item
		// is already cached. Returns false for a null or empty URI, a null map or no network.
		boolean started = false;
		if(isPending(fromUri)) {
			return true;
		}
		if(cacheMap != null) {
			if(fromUri != null && fromUri.length() > 0) {
				// Example: an item marked downloaded whose file was deleted from disk is
				// downloaded again, because the file check fails.
				if(overwrite || !cacheMap.isDownloaded(fromUri) || !new File(cacheMap.getFilePath(fromUri)).exists()) {
					if(NetworkState.isAvailable()) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
						new File(cacheMap.getDirectory()).mkdirs();
						// A new path is stored even when overwriting, and the intent reads it back
						// from the map.
						String filePath = cacheMap.newFilePath(fromUri);
						cacheMap.setFilePath(fromUri, filePath);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra(EXTRA_FROM_URI, fromUri);
						intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
						intent.putExtra("com.mivorio.dev295341.app391346.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra(EXTRA_AUTOPLAY, autoplay);
						// This name lets the receivers work out isCurrent. If the file is switched
						// before the download ends, the result is forwarded to AudioCacheUpdater
						// for the old file.
						intent.putExtra("com.mivorio.dev295341.app391346.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.mivorio.dev295341.app391346.extra.TIMESTAMP", System.currentTimeMillis());
						if(autoplayIntent != null) {
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
						}
						// The downloader is always told false; overwrite only decides whether a
						// download starts here.
						intent.putExtra(EXTRA_OVERWRITE, false);
						ArrayList<String> types = new ArrayList<>();
						types.add("text/html");
						intent.putStringArrayListExtra("com.mivorio.dev295341.app391346.extra.UNACCEPTABLE_MIME_TYPES", types);
						// Each download started raises activeDownloads by one; it only comes down
						// through the receivers' DOWNLOADED, CANCELLED or ERROR handling.
						Notification notification = getDownloadNotification().setContentText("").build();
						activeDownloads++;
						// Every download uses the same notification id, so however many are
						// running only one notification shows.
						startForeground(R.id.audio_download_notification, notification);
						startService(intent);
						addPending(fromUri);
						started = true;
					}
				} else {
					// Already cached: the item goes back to READY and no download starts.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
					broadcastManager.sendBroadcast(broadcast);
					started = true;
				}
			}
		}
		return started;
	}

	public final boolean deleteCached(final String uri)
	{
		boolean started = false;
		// Returns true when a delete task starts, when the file is already missing (the item is
		// then reset), or when the stored path is empty. Returns false for an empty URI, no
		// network or an item not marked downloaded.
		if(cacheMap != null && uri != null && uri.length() > 0) {
			if(NetworkState.isAvailable()) {
				if(cacheMap.isDownloaded(uri)) {
					final String filePath = cacheMap.getFilePath(uri);
					if(filePath != null && filePath.length() > 0) {
						if(new File(filePath).exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onDeleteComplete(boolean success)
								{
									// The saved flag and status change only after the task reports
									// success, so a failed delete leaves the item as downloaded.
									if(success) {
										cacheMap.setSaved(uri, false);
										cacheMap.setStatus(uri, CacheItem.CacheState.READY);
										broadcastDeleted(uri, filePath);
									}
									else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							task.execute(filePath);
							return true;
						} else {
							// The file is already gone, so the item is reset at once and no
							// DELETED broadcast is sent.
							cacheMap.setSaved(uri, false);
							cacheMap.setStatus(uri, CacheItem.CacheState.READY);
						}
					}
					started = true;
				}
			}
		}
		return started;
	}

	public final void cancelDownload(String fromUri)
	{
		if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(fromUri);
			// Only a queued or running download can be cancelled. pendingUris and the count change
			// later, when CANCELLED comes back, not here.
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev295341.app391346.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra("com.mivorio.dev295341.app391346.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev295341.app391346.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final void preload(String filename)
	{
		// Asks the loader for another file in merge-and-delete mode, skipping flagged files and
		// the current one. Example: with "new" current, preload("old") makes the "old" map absorb
		// the current one and become current under "new", then deletes and flags "old".
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if(prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if(!notFound && !filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder around this same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// broadcastManager is set before the receivers are registered, and on Android O and later
		// the channel is created before any notification uses it.
		super.onCreate();
		CacheSettings.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer runs before onCreate, so a new map is made here only when the
		// field is null or holds the EMPTY map.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev295341.app391346.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev295341.app391346.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev295341.app391346.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app391346.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the in-flight names on registration means no stale saving or loading
				// name blocks the first request.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers go first, so no result can change state during teardown.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFileName has already been cleared above, so startSaving's duplicate check cannot
		// block this last save.
		saveIfChanged();
		// Detaching both listeners stops the map calling back into this service if other code
		// still holds it.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Empty file names fall back to currentFileName; when both are empty, saveCache and
		// startLoading reject the request.
		final String action = intent.getAction();
		if(action.equals(ACTION_START)) {
			// starting the service is all that is needed
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				if(currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without EXTRA_ONLY_IF_CHANGED the save runs even when nothing has changed.
			if(!saveIfChanged || hasChanged()) {
				saveCache(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				if(currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			startLoading(filename);
		}
		else if(action.equals(ACTION_SET_ITEM)) {
			// item updates are not handled here
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The result of download is not used here; callers learn the outcome from the
			// broadcasts.
			download(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if(action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the service is not recreated to repeat these
		// commands.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind instead of onBind on a later bind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
