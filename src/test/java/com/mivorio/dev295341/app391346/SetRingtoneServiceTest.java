/*
 * Tests the ringtone service by starting it with an audio item, a folder and a ringtone type in
 * its extras, and listening, as the screens do, for its two local broadcasts. Each start drains
 * every looper and then the main looper, so the service's work and its broadcast have both
 * finished before the checks. A readable file is copied once for each of the three types into that
 * type's standard folder and made that type's default, with one success broadcast each. An asset
 * that cannot be found gives a single error broadcast and leaves the alarm default unset.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's actions and its extra keys.
     */
    private static final String P = "com.mivorio.dev295341.app391346.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in order; JUnit makes a new instance, so each test gets a fresh list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listenAsTheScreensDo() {
        // One receiver hears both outcomes; the DEFAULT category does not stop intents without
        // categories from matching, since an intent with no categories passes any filter's
        // category test.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before each test on the application context, so no broadcast sent from setAs
        // is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the extras the screens put, and waits for its broadcast. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idling every looper lets work that the service hands to its own threads' loopers finish.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so idling it last hands
        // the outcome to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeCopiesTheTrackToItsFolderAndMakesItTheDefault() throws Exception {
        // Four bytes spelling RIFF followed by 1, 2, 3; the copy must match all seven bytes.
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3};
        File source = new File(context.getCacheDir(), "tune.wav");
        Files.write(source.toPath(), audio);
        // A file URI with the REMOTE source, so the service reads the track from the cache
        // directory.
        AudioItem item = new AudioItem(source.toURI().toString(), "Tune", null, AudioItem.Source.REMOTE);
        // Indexed like types: the folder each type's copy must land in.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The same item and folder argument are used every time, so only the type decides the
            // copy's folder; for example, TYPE_ALARM at i = 2 expects a parent named Alarms.
            setAs(item, "audio", types[i]);
            // The default URI points into the media store, and its DATA column gives the copy's
            // path on disk.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
                row.moveToFirst();
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[i], copy.getParentFile().getName());
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            }
        }
        // Three starts give three successes and no error.
        assertEquals(List.of(P + "RINGTONE_SET", P + "RINGTONE_SET", P + "RINGTONE_SET"), results);
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        // An ASSET named missing.wav cannot be opened, so nothing is copied.
        setAs(new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET), "audio",
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(P + "ERROR"), results);
        // The alarm default stays unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
