/*
 * Robolectric tests of the launcher activity Activity000: the rows its list shows, the activity or
 * email intent each row starts, where its scrim layout paints over the system-window insets, and
 * the decode format a GlideConfiguration sets on a GlideBuilder. JUnit makes a new test instance
 * for each test method, so the field initializers set up a fresh activity every time.
 */
package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ListView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Set up before the next field runs, because field initializers run in order and the list
     * lookup needs the created activity.
     */
    private final Activity000 home = Robolectric.setupActivity(Activity000.class);
    private final ListView list = (ListView) home.findViewById(R.id.list);

    @Test
    public void listsTheFiveRadiosAndTheEmailEntry() {
        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) list.getAdapter().getItem(i);
        }
        assertArrayEquals(new String[]{"Radio 93940", "Radio 93942", "Radio 93943", "Radio 93957",
                "Radio 73063", "Email us"}, shown);
    }

    @Test
    public void choosingARadioStartsItsScreen() {
        // Clicks position 2 with id 2 and no view; by the row order checked above, that row is the
        // third radio.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev295341.app391346.Radio93943", started.getComponent().getClassName());
    }

    @Test
    public void choosingEmailStartsAnEmailWithTheAddressSubjectAndBody() {
        // Position 5 is the last row, the email entry.
        list.performItemClick(null, 5, 5);
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:radio@mivorio.example", email.getData().toString());
        assertEquals("Mivorio Radio", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email14519_text), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scrimIsDrawnOverTheInsetsAndNowhereElse() {
        ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) home.findViewById(R.id.scrim);
        scrim.measure(100, 100);
        scrim.layout(0, 0, 100, 100);
        // Top inset 10 and bottom inset 20 on a 100 high view: pixel row 5 lies in the top band (0
        // to 10), row 85 in the bottom band (80 to 100), and row 50 in neither.
        scrim.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        scrim.draw(new Canvas(bitmap));
        // The two-argument getColor resolves the color without a theme.
        int color = home.getResources().getColor(R.color.scrim, null);
        assertEquals(color, bitmap.getPixel(50, 5));
        assertEquals(color, bitmap.getPixel(50, 85));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }

    @Test
    public void readmeGlideExampleAppliesTheDecodeFormat() throws Exception {
        GlideBuilder builder = new GlideBuilder(home);
        new GlideConfiguration().applyOptions(home, builder);
        // GlideBuilder holds the format in a private field, so the test reads it by reflection
        // after applyOptions.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
