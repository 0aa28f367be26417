package com.mivorio.dev295341.app391346;

import android.content.Context;

import java.io.File;

/**
 * Where the audio cache keeps its downloads. Static, as the cache map and NetworkState take no
 * Context: AudioCacheService sets the application context when it is created.
 */
final class CacheSettings
{
	static Context context;

	static void init(Context context)
	{
		CacheSettings.context = context.getApplicationContext();
	}

	/** The directory of the downloaded files, in the app's private files. */
	static String getDirectory()
	{
		return new File(context.getFilesDir(), "audio_cache").getPath();
	}
}
