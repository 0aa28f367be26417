package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by source URI. Setting a status tells statusListener.
 * The map is saved to and loaded from its file in the app's files directory (getFileStreamPath),
 * by AudioCacheSaver and AudioCacheLoader, off the main thread.
 */
public class AudioCacheMap
{
	/** Stands for no map; AudioCacheService replaces it with a map of its own. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener
	{
		void onFileDeleted(String key, String filePath, boolean success);
	}

	DeleteListener deleteListener;
	CacheCallback.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/** The item of uri, tracked from its first change on. */
	private CacheItem track(String uri)
	{
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public boolean isTracked(String uri)
	{
		return uri != null && items.containsKey(uri);
	}

	/** An untracked uri gets CacheItem.empty(), so callers can read its fields. */
	public CacheItem getItem(String uri)
	{
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public void setStatus(String uri, CacheItem.CacheState state)
	{
		track(uri).state = state;
		CacheCallback.StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	public CacheItem.CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	public void setSaved(String uri, boolean saved)
	{
		track(uri).cached = saved;
	}

	public boolean isDownloaded(String uri)
	{
		return getItem(uri).cached;
	}

	/** "" when uri has no file. */
	public String getFilePath(String uri)
	{
		return getItem(uri).fileName;
	}

	public void setFilePath(String uri, String path)
	{
		track(uri).fileName = path;
	}

	/** The file a download of uri goes to: its URL's file name, kept apart by the URI's hash. */
	public String newFilePath(String uri)
	{
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	public String getDirectory()
	{
		return CacheSettings.getDirectory();
	}

	/** The stored playback position of uri. */
	public void setProgress(String uri, int progress)
	{
		track(uri).progress = progress;
	}

	/** Takes over every item of other, replacing its own item of the same key. */
	public void merge(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	/** Writes the map to the file of that name in the app's files directory, whole or not at all. */
	void save(Context context, String filename) throws IOException
	{
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream stream = file.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeInt(snapshot.size());
			for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
			out.flush();
			file.finishWrite(stream);
		} catch(IOException e) {
			file.failWrite(stream);
			throw e;
		}
	}

	/** Reads a map written by save(); a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead()));
		try {
			for(int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.track(in.readUTF());
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		} finally {
			in.close();
		}
		return map;
	}
}
