package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file and broadcasts SAVED or
 * ERROR with the request's extras. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// on AudioCacheService's "audio_cache" channel
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if(map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, "com.mivorio.dev295341.app391346.AudioCacheSaver.broadcast." + result, intent);
	}

	/** Sends a local broadcast carrying the request's extras. */
	static void broadcast(Context context, String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
