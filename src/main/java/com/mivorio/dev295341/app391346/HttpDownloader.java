package com.mivorio.dev295341.app391346;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a DownloadCallback that can cancel.
 */
final class HttpDownloader
{
	interface DownloadCallback
	{
		/** Called about every getProgressInterval() bytes; returning true cancels the download. */
		boolean onProgress(long progressBytes);

		/** The length the server announced, or -1 when unknown; set before any progress. */
		void setTotalBytes(long totalBytes);

		int getProgressInterval();
	}

	/**
	 * Connects and checks the response: anything but 200 OK throws an IOException naming the
	 * status, so the caller reports it as an error.
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if(acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if(userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int status = connection.getResponseCode();
		if(status != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
		}
		return connection;
	}

	/** The response's content type, without parameters such as the charset, is one of types. */
	static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
	{
		String type = connection.getContentType();
		return type != null && types.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
	}

	/**
	 * Writes the response body to file. A cancelled or failed download deletes what was written.
	 * @return false when the callback cancelled the download
	 */
	static boolean download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException
	{
		callback.setTotalBytes(connection.getContentLength());
		long interval = callback.getProgressInterval();
		long bytes = 0;
		long nextProgress = interval;
		boolean cancelled = false;
		boolean done = false;
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while(!cancelled && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					bytes += count;
					if(bytes >= nextProgress) {
						cancelled = callback.onProgress(bytes);
						nextProgress = bytes + interval;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			done = !cancelled;
		} finally {
			connection.disconnect();
			if(!done) {
				file.delete();
			}
		}
		return done;
	}
}
