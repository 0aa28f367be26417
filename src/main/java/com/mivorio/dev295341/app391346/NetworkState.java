package com.mivorio.dev295341.app391346;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the network and the cache's storage allow the audio cache to do, read from the context
 * CacheSettings holds, so once AudioCacheService has started.
 */
final class NetworkState
{
	private static ConnectivityManager connectivity()
	{
		return (ConnectivityManager)CacheSettings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** A network is connected. */
	static boolean isAvailable()
	{
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** There is a cache to check: its directory exists. */
	static boolean canCheckCache()
	{
		return new File(CacheSettings.getDirectory()).isDirectory();
	}

	/** Queued tracks may be downloaded unasked only on a network that is not metered. */
	static boolean canAutoDownload()
	{
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
