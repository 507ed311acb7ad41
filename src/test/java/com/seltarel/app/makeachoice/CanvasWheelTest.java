package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.seltarel.app.makeachoice.draw.Pointer;
import com.seltarel.app.makeachoice.draw.SecondPointer;
import com.seltarel.app.makeachoice.utils.PrecisionTimer;
import com.seltarel.app.makeachoice.utils.Tools;
import com.seltarel.app.makeachoice.views.RouletteWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/** The Canvas wheel view, which no layout holds, and the pieces beside the GL path: pointers and timer. */
@RunWith(RobolectricTestRunner.class)
public class CanvasWheelTest {
    final int r = Tools.getScreenWidth() / 2;

    @Test
    public void theCanvasViewDrawsFramesUntilItsSurfaceIsDestroyed() throws Exception {
        RouletteWheelView view = new RouletteWheelView(RuntimeEnvironment.getApplication(), null);
        final Bitmap screen = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
        final AtomicInteger frames = new AtomicInteger();
        // The surface's part: a canvas on a bitmap for each frame.
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                if (frames.incrementAndGet() == 3) {
                    // The third frame is still being posted when the surface goes.
                    SystemClock.sleep(100);
                }
            }
        };
        view.surfaceCreated(surface);
        long end = System.nanoTime() + 10_000_000_000L;
        while (frames.get() < 3 && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        view.surfaceDestroyed(surface);
        assertTrue(frames.get() >= 3);
        // No frame is drawn once the surface is gone: the drawing thread has ended.
        Field cycle = RouletteWheelView.class.getDeclaredField("gameCycle");
        cycle.setAccessible(true);
        assertFalse(((Thread) cycle.get(view)).isAlive());
        // The wheel's grey face, and the pointer's hub over its centre.
        assertEquals(Color.LTGRAY, screen.getPixel(r / 2, r));
        assertEquals(Color.parseColor("#007ab9"), screen.getPixel(r, r));
    }

    @Test
    public void thePointersTakeADragOnTheirArmAndKeepItsSpeedAcrossTheLeftSide() {
        Pointer pointer = new Pointer(r);
        pointer.setTouchable(true);
        pointer.setX(100);
        drag(pointer::onTouchEvent, 100 + r, r);
        assertEquals(-30, pointer.getVelocity(), 1);

        SecondPointer second = new SecondPointer(r);
        second.setX(100);
        drag(second::onTouchEvent, 100 + r, r);
        assertEquals(-30, second.getVelocity(), 1);
    }

    /** Takes the arm (up) and turns it anticlockwise through the left side, where the angle wraps. */
    private void drag(Predicate<MotionEvent> pointer, float cx, float cy) {
        int[] degrees = { -90, -120, -150, 180, 150 };
        for (int i = 0; i <= degrees.length; i++) {
            double a = Math.toRadians(degrees[Math.min(i, degrees.length - 1)]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < degrees.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    (float) (cx + 0.6 * r * Math.cos(a)), (float) (cy + 0.6 * r * Math.sin(a)), 0);
            assertTrue(pointer.test(event));
            event.recycle();
        }
    }

    @Test
    public void thePointersArrowNarrowsToABaseAt18DegreesFromItsLine() {
        Bitmap bitmap = new Pointer(r).getPointerBitmap();
        // Turned half a turn, the arrow points down. Its base points lie 10 dp from the centre at
        // 18 degrees from its line, so 60 px out it is about 3 px wide.
        int width = 0;
        for (int x = 0; x < 2 * r; x++) {
            if (Color.alpha(bitmap.getPixel(x, r + 60)) > 127) {
                width++;
            }
        }
        assertEquals(3, width, 1);
    }

    @Test
    public void theTimerCountsMicroseconds() throws Exception {
        PrecisionTimer timer = new PrecisionTimer(30.0);
        timer.start();
        Thread.sleep(20);
        double elapsed = timer.timeElapsed();
        double running = timer.getCurrentTime();
        assertTrue(elapsed >= 20_000 && elapsed < 2_000_000);
        assertTrue(running >= elapsed && running < 2_000_000);
    }
}
