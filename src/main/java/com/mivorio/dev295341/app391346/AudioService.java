package com.mivorio.dev295341.app391346;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Called by a playlist manager's worker when it has read a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager's worker when it has expanded a playlist (given as it was). */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
