package com.mivorio.dev295341.app391346;

/**
 * Completion callback for deleting a merged cache file; the result is ignored, and the service and
 * path are only held.
 */
final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback
{
	final AudioCacheService service;
	final String path;
	CacheDeleteCallback(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}
	
	@Override
	public final void onDeleteComplete(boolean success)
	{
		// nothing to do once the merged cache file has been removed
	}
}
