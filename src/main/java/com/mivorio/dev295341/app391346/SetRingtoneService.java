/*
 * Handles each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * three extras, setSound does the MediaStore insert and copy, and a local broadcast reports the
 * outcome in every case.
 */
package com.mivorio.dev295341.app391346;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The screens refuse live streams, so
 * the track is a bundled asset (AUDIO_FOLDER/uri) or a remote file read from its uri. It is
 * added to MediaStore in the public folder of its sound type, copied there, and made the default
 * of that type. The result is a local broadcast: RINGTONE_SET, or ERROR for any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev295341.app391346.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setSound returns true, so both an exception and an unsupported type
        // lead to the ERROR broadcast.
        boolean set = false;
        try {
            // A missing type extra defaults to 0, which matches no case in setSound and so gives
            // false.
            set = setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            // IOException and RuntimeException are both caught here; the trace is printed and the
            // failure becomes the ERROR broadcast.
            e.printStackTrace();
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category set, a receiver's IntentFilter must list CATEGORY_DEFAULT to match
        // the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns true once the copy is written and the default is set; an unsupported type gives
     * false, and I/O errors are thrown to the caller.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each supported type picks a public folder and a MediaStore flag column, e.g. TYPE_ALARM
        // gives DIRECTORY_ALARMS and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // The file name is the uri's last path segment, e.g. uri sounds/bell.mp3 gives bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(flag, true);
        // From Android 10 MediaStore places the file by RELATIVE_PATH; older releases need the
        // full path in DATA, so the folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // Asset paths follow the screens: folder "audio" and uri "a.mp3" open "audio/a.mp3".
        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // The source is opened before the MediaStore row is inserted, so a missing asset or an
        // unreachable address adds no row.
        InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream();
        Uri uri;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after the copy finished without an exception; the inserted row's uri
        // becomes the default sound for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
