/*
 * Looks up a stream's status page: doInBackground fetches and parses it, recording a result code
 * on failure, and onPostExecute reports through the callback. The uri and resultCode fields carry
 * state from the background step to onPostExecute. On failure the callback gets onError first and
 * then onResult with an empty MediaResult, so the screen can still show track info.
 */
package com.mivorio.dev295341.app391346;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live station's status lookup: executed with the stream's address, it reads the status page
 * /7.html on the stream's host and port, and hands its figures to the callback.
 */
public class StreamInfoTask extends InfoTask<String, MediaResult> {
    /**
     * DOTALL lets the body span lines; the greedy group takes everything up to the last closing
     * body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final InfoTaskCallback callback;
    private String uri;
    private int resultCode;

    public StreamInfoTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Protocol, host and port are kept and only the path is replaced, e.g. a stream on
            // port 8000 with path /live is queried on port 8000 with path /7.html; a missing port
            // (-1) means the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Codes passed to onError: -3 for a non-200 status, -1 for an unparsable body,
                    // -2 for a network failure.
                    resultCode = -3;
                    return null;
                }
                MediaResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    resultCode = -1;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            resultCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        if (result == null) {
            callback.onError(uri, resultCode);
            result = MediaResult.empty();
        }
        callback.onResult(null, result);
    }

    /** The page's figures, or null when its body is not the seven comma-separated fields. */
    private static MediaResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may hold commas itself.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new MediaResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All bytes are collected before decoding as UTF-8, so multi-byte characters split
            // across buffer reads stay intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
