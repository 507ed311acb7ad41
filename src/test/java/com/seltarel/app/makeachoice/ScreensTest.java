/*
 * Robolectric tests of two standalone screens, built without Host because neither uses the plates
 * or the GL view. TextActivity's view is drawn once before it is touched, and its "MyView" log
 * lines that start with "Touch" must read IN, then OUT, for a point inside its region and a point
 * outside. The Test screen's image must be half the screen wide, with a bluish corner and light
 * pixels somewhere in its centre column.
 */
package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltarel.app.makeachoice.test.Test;
import com.seltarel.app.makeachoice.utils.Tools;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two test screens, TextActivity (J12) and test.Test (J13). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @org.junit.Test
    public void textActivityLogsTouchesInAndOutOfItsRegion() {
        TextActivity activity = Robolectric.buildActivity(TextActivity.class).setup().get();
        // The device draws the view before it can be touched; Robolectric does not.
        activity.view.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
        // One point inside the view's region, then one outside it.
        touch(activity, 100, 80);
        touch(activity, 250, 250);
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyView")) {
            if (item.msg.startsWith("Touch")) {
                logs.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("Touch IN", "Touch OUT"), logs);
    }

    private void touch(TextActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only a press is sent; the test reads nothing but the press's log line.
        activity.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @org.junit.Test
    public void testScreenShowsTheTextPictureAfterABase64RoundTrip() {
        Test activity = Robolectric.buildActivity(Test.class).setup().get();
        // The image is the first child of the content frame.
        ImageView img = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int size = Tools.getScreenWidth() / 2;
        assertEquals(size, bitmap.getWidth());
        int corner = bitmap.getPixel(1, 1);
        // The corner must be the bluish background: blue above 200, red below 50.
        assertTrue(Color.blue(corner) > 200 && Color.red(corner) < 50);
        int white = 0;
        // Scans the centre column for light pixels (red and green above 200) to show that text was
        // drawn on the background.
        for (int y = 0; y < size; y++) {
            int p = bitmap.getPixel(size / 2, y);
            if (Color.red(p) > 200 && Color.green(p) > 200) {
                white++;
            }
        }
        assertTrue(white > 0);
    }
}
