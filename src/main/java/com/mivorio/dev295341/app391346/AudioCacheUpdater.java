package com.mivorio.dev295341.app391346;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use (SET_DOWNLOADED): KEY is
 * marked downloaded at PATH in AUDIO_CACHE_FILENAME's map, registered or read from its file, and
 * the file is saved. It broadcasts SAVED or ERROR with the request's extras, autoplay included.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev295341.app391346.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if(map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch(FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.mivorio.dev295341.app391346.extra.PATH"));
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		} catch(IOException e) {
			e.printStackTrace();
		}
		broadcast(this, "com.mivorio.dev295341.app391346.AudioCacheUpdater.broadcast." + result, intent);
	}
}
