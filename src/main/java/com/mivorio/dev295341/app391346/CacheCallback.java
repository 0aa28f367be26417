package com.mivorio.dev295341.app391346;

/**
 * What the audio cache service is to the screens that hold it; StatusListener hears the status
 * changes of its cache items.
 */
public interface CacheCallback
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
