package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME, registers its map with AudioCacheService under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// registered before LOADED goes out, as the receiver looks the map up by filename
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		AudioCacheSaver.broadcast(this, "com.mivorio.dev295341.app391346.AudioCacheLoader.broadcast." + result, intent);
	}
}
