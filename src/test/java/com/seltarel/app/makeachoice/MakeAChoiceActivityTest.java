/*
 * Robolectric tests of the main screen, each starting from fresh singletons and a full start
 * through Host, so the wheel, thumbnails and renderer all exist. No GL thread runs, so the tests
 * drive the wheel with touch events sent to the GL view and with direct calls to the renderer's
 * onDrawFrame. A spin ends when the velocity reaches zero; the activity then starts ImageActivity
 * with the static MakeAChoiceActivity.result bitmap. underPointer works out the expected card
 * colour from the plate picture's pixels, so the stop-angle logic is checked against the drawing
 * rather than against the app's own arithmetic.
 */
package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.draw.RouletteWheel;
import com.seltarel.app.makeachoice.draw.Trigger;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The main screen: wheel and thumbnails (J2), spin and result (J3), continuous spin (J4). */
@RunWith(RobolectricTestRunner.class)
public class MakeAChoiceActivityTest {
    MakeAChoiceActivity main;
    /**
     * The model that the renderer advances on each onDrawFrame, so its velocity and rotation
     * reflect the frames the tests draw by hand.
     */
    RouletteWheel wheel;

    @Before
    public void setUp() throws Exception {
        // Must come before start: singletons left from an earlier test's App would otherwise keep
        // pointing at that App's database.
        Host.reset();
        main = Host.start();
        wheel = main.rouletteWheelView.getRouletteWheel();
    }

    @Test
    public void showsThePlatesWheelAndOneThumbnailPerCardThenTheQuestionMark() {
        assertEquals(View.GONE, main.findViewById(R.id.layout_loading).getVisibility());
        // The wheel took the plate's picture: it is uploaded to GL on the next frame and recycled.
        assertTrue(App.app.platePicture.isRecycled());
        // Seven is the default plate's six cards plus the trailing "?" image; the row's child
        // count must match the list.
        assertEquals(7, main.imageViews.size());
        assertEquals(7, main.myCards.getChildCount());
        for (int i = 0; i < 6; i++) {
            Bitmap thumb = ((BitmapDrawable) main.imageViews.get(i).getDrawable()).getBitmap();
            // Each thumbnail is a bitmap filled with its card's colour, so one pixel near the
            // corner identifies the card.
            assertEquals(App.app.plate.getCards().get(i).getColor(), thumb.getPixel(1, 1));
        }
        assertEquals(R.drawable.what, shadowOf(main.imageViews.get(6).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDragSpinsTheWheelAndShowsTheCardUnderThePointer() {
        // Points 12 degrees apart, clockwise on screen because y grows downward, so the wheel must
        // get a positive velocity.
        drag(0, 12, 24, 36, 48);
        assertTrue(wheel.getVelocity() > 0);
        Host.spinUntilStopped(main);

        // The end of the spin starts the result screen for a result, and the expected colour comes
        // from the wheel's final rotation.
        Intent shown = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ImageActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(underPointer(wheel.getRotation()), MakeAChoiceActivity.result.getPixel(1, 1));
        // The play count is stored off the main thread, so the test waits for it instead of
        // asserting at once.
        Host.waitFor(() -> SharedPreferencesHelper.getInt("play_times") == 1);

        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, shown).setup().get();
        ImageView view = (ImageView) image.findViewById(R.id.image);
        assertEquals(MakeAChoiceActivity.result, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // A tap on the picture must close the result screen.
        view.performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void aTouchBeforeTheGlSurfaceExistsIsIgnored() {
        // Built without Host.surface, so the renderer has had no onSurfaceCreated yet; the touch
        // must not throw, and the later surface call shows that setup still completes.
        MakeAChoiceActivity early = Robolectric.buildActivity(MakeAChoiceActivity.class).setup().get();
        Host.touch(early.rouletteWheelView, MotionEvent.ACTION_DOWN, 10, 10);
        Host.surface(early);
    }

    @Test
    public void onlyADragGivesTheWheelItsSpeed() {
        // Across the left side, where the finger's angle wraps from 180 to -180 degrees.
        drag(150, 165, 180, 195, 210);
        // All steps are 15 degrees, including the one across the wrap from 180 to 195 (-165), so
        // the speed must come out near 15 rather than a jump of about -345.
        assertEquals(15, wheel.getVelocity(), 1);
        Host.spinUntilStopped(main);
        // A tap outside the wheel (top right corner of the view) starts no drag.
        int corner = 2 * wheel.getRadius() - 2;
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_DOWN, corner, 2);
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_UP, corner, 2);
        // One frame after the tap, so any speed the tap had set would already show.
        Host.renderer(main).onDrawFrame(null);
        assertEquals(0, wheel.getVelocity(), 0);
    }

    @Test
    public void theStopAngleTakesTheCardUnderThePointer() {
        // Six cards: 60 degrees each; the borders and both directions of the turn.
        for (float rotation : new float[] { 0, 20, 85, 95, 170, 359, -100, -250, 725 }) {
            // Calls the stop handler directly without spinning; rotations such as 725 (two turns
            // plus 5) and -100 (equal to 260) must map like their angles within one turn.
            main.helper.onWheelStopped(rotation);
            assertEquals("rotation " + rotation, underPointer(rotation), MakeAChoiceActivity.result.getPixel(1, 1));
        }
    }

    @Test
    public void anEmptyPlateShowsTheHelpInsteadOfAResult() {
        App.app.plate.setCards(new ArrayList<Card>());
        // Cleared first, so the null check can only pass if the stop left the result unset.
        MakeAChoiceActivity.result = null;
        main.helper.onWheelStopped(45);
        assertNull(MakeAChoiceActivity.result);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("使用帮助", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theTriggerKeepsTheWheelTurningUntilItIsSwitchedOff() throws Exception {
        // The first tap on the trigger switches continuous turning on, which gives the wheel a
        // lasting acceleration.
        int[] p = triggerPoint();
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_DOWN, p[0], p[1]);
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_UP, p[0], p[1]);
        assertTrue(wheel.getAcceleration() >= 0.05f);
        // A thousand frames with no stop: the velocity stays above 1 and no result screen opens,
        // so the acceleration keeps the wheel going.
        for (int i = 0; i < 1000; i++) {
            Host.renderer(main).onDrawFrame(null);
        }
        assertTrue(wheel.getVelocity() > 1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_DOWN, p[0], p[1]);
        // The second tap switches the trigger off; with no acceleration the wheel slows to a stop
        // and then shows the result.
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_UP, p[0], p[1]);
        assertEquals(0, wheel.getAcceleration(), 0);
        Host.spinUntilStopped(main);
        assertEquals(ImageActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Drags a finger around the wheel's centre through the given angles (degrees, clockwise from 3 o'clock). */
    private void drag(int... degrees) {
        // Points lie on a circle of 0.7 r around the centre (r, r), inside the wheel; with r =
        // 100, 90 degrees gives (100, 170).
        int r = wheel.getRadius();
        for (int i = 0; i < degrees.length; i++) {
            double a = Math.toRadians(degrees[i]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            Host.touch(main.rouletteWheelView, action, (float) (r + r * 0.7 * Math.cos(a)), (float) (r + r * 0.7 * Math.sin(a)));
        }
        double a = Math.toRadians(degrees[degrees.length - 1]);
        // The release repeats the last point, so lifting the finger adds no movement.
        Host.touch(main.rouletteWheelView, MotionEvent.ACTION_UP, (float) (r + r * 0.7 * Math.cos(a)), (float) (r + r * 0.7 * Math.sin(a)));
    }

    /**
     * The card colour under the pointer (12 o'clock) when the wheel is turned by rotation degrees
     * clockwise: the commonest colour but white on the wheel picture's radius there. GL shows the
     * picture turned by 180 degrees: the texture's rows are flipped and the camera looks at the quad
     * from behind.
     */
    private int underPointer(float rotation) {
        // A fresh picture, because the app's copy was recycled once it was uploaded to GL.
        Bitmap picture = PlateService.getInstance().createPlatePicture(App.app.plate);
        int r = picture.getWidth() / 2;
        // The pointer sits at -90 degrees (12 o'clock with y down); a clockwise turn of rotation
        // brings the part at -90 - rotation under it, and 180 more accounts for the flipped
        // display. For rotation 0, a is 90 degrees: straight down from the picture's centre.
        double a = Math.toRadians(-90 - rotation + 180);
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        // One-pixel steps from 0.3 r to 0.95 r, leaving out the centre and the rim.
        for (double d = 0.3 * r; d < 0.95 * r; d++) {
            int p = picture.getPixel((int) (r + d * Math.cos(a)), (int) (r + d * Math.sin(a)));
            // Skips near-white pixels (all three channels at 200 or more), such as the card texts.
            if (Color.red(p) < 200 || Color.green(p) < 200 || Color.blue(p) < 200) {
                counts.merge(p, 1, Integer::sum);
            }
        }
        // The most frequent colour wins; Collections.max throws if every sampled pixel was near
        // white.
        return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** A point of the view that the trigger answers to. */
    private int[] triggerPoint() throws Exception {
        // The trigger's private hit region, read by reflection.
        Field f = Trigger.class.getDeclaredField("hitRegion");
        f.setAccessible(true);
        Region region = (Region) f.get(main.rouletteWheelView.getTrigger());
        // Scans the view's 2r square row by row and returns the first point inside the region.
        for (int y = 0; y < 2 * wheel.getRadius(); y++) {
            for (int x = 0; x < 2 * wheel.getRadius(); x++) {
                if (region.contains(x, y)) {
                    return new int[] { x, y };
                }
            }
        }
        throw new AssertionError("no trigger in the view");
    }
}
