package com.mivorio.dev295341.app391346;

/**
 * The cache record of one track: whether its file is saved in the cache, that file's path, its
 * state and its stored playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	/** A record for an untracked track: not cached, no file, NONE. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
