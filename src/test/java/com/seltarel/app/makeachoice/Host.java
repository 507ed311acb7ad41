package com.seltarel.app.makeachoice;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.seltarel.app.makeachoice.db.CardService;
import com.seltarel.app.makeachoice.db.DBHelper;
import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.utils.TaskLooper;
import com.seltarel.app.makeachoice.utils.Tools;
import com.seltarel.app.makeachoice.views.GLRouletteWheelView;
import com.seltarel.app.makeachoice.views.GameRenderer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: a new app for each test, the launcher's start, and the GL thread's
 * calls to the renderer, which Robolectric does not make.
 */
public class Host {

    /** The database and task singletons belong to one App; Robolectric makes a new App for each test. */
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { DBHelper.class, CardService.class, PlateService.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        TaskLooper.destroy();
    }

    /** Runs the main looper (and its clock) until the app's worker threads have done their part. */
    static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts StartupActivity as the launcher does and waits until it has opened the next screen. */
    static StartupActivity startup() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(startup::isFinishing);
        return startup;
    }

    /** The main screen's controller, for its lifecycle. */
    static ActivityController<MakeAChoiceActivity> controller;

    /** The whole start: splash, main screen, GL surface; returns once the wheel and thumbnails show. */
    static MakeAChoiceActivity start() {
        controller = Robolectric.buildActivity(MakeAChoiceActivity.class,
                shadowOf(startup()).getNextStartedActivityForResult().intent).setup();
        return surface(controller.get());
    }

    /** The GL thread's start on a new surface: the renderer builds the wheel, then draws a frame. */
    static MakeAChoiceActivity surface(final MakeAChoiceActivity main) {
        GameRenderer renderer = renderer(main);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, Tools.getScreenWidth(), Tools.getScreenWidth());
        renderer.onDrawFrame(null);
        waitFor(() -> main.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        thumbsShown(main);
        return main;
    }

    /** Waits until the thumbnail row shows a picture for each card of the current plate, then the "?". */
    static void thumbsShown(MakeAChoiceActivity main) {
        waitFor(() -> {
            int cards = App.app.plate.getCards().size();
            if (main.imageViews.size() != cards + 1) {
                return false;
            }
            for (int i = 0; i <= cards; i++) {
                boolean what = shadowOf(main.imageViews.get(i).getDrawable()).getCreatedFromResId() == R.drawable.what;
                if (what != (i == cards)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The GL thread's frames, until the wheel has stopped. */
    static void spinUntilStopped(MakeAChoiceActivity main) {
        GameRenderer renderer = renderer(main);
        do {
            renderer.onDrawFrame(null);
        } while (renderer.getRouletteWheel().getVelocity() != 0);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps an item of the latest dialog. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Presses a button of the latest dialog; dialog buttons answer through the main looper. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's text field and presses its OK button. */
    static void enterText(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static GameRenderer renderer(MakeAChoiceActivity main) {
        try {
            Field f = GLRouletteWheelView.class.getDeclaredField("mRenderer");
            f.setAccessible(true);
            return (GameRenderer) f.get(main.rouletteWheelView);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
