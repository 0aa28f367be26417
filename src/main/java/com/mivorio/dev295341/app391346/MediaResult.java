package com.mivorio.dev295341.app391346;

/**
 * What a live station's status page (/7.html) tells: its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class MediaResult {
    private static final MediaResult EMPTY = new MediaResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the station is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    MediaResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The result of a lookup that got nothing; callers compare it by identity. */
    public static MediaResult empty() {
        return EMPTY;
    }

    /** The song playing now; "" when the page names none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
