/*
 * Robolectric tests of the plate dialog behind the menu button, the options menu and the idle ad,
 * each starting from fresh singletons and a full start through Host. The dialog's list items
 * switch plates, its negative button leads to a name entry for a new plate and its positive button
 * deletes the current one; each of these changes finishes off the main thread, so the tests wait
 * on App.app.plate's name. The ad tests set lastTouchTime and the "last_show_time" preference,
 * advance the main looper's clock so the periodic check runs, and count that check's log lines
 * with adChecks.
 */
package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.seltarel.app.makeachoice.db.PlateService;
import com.seltarel.app.makeachoice.entity.Plate;
import com.seltarel.app.makeachoice.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Plates (J9), the options menu (J10) and the idle ad (J11). */
@RunWith(RobolectricTestRunner.class)
public class PlatesMenuAdTest {
    MakeAChoiceActivity main;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        main = Host.start();
    }

    @Test
    public void platesSwitchAddAndDeleteAndTheCurrentOneIsKeptAcrossStarts() {
        main.findViewById(R.id.btn_menu).performClick();
        // Item 1 is the second plate in the list.
        Host.choose(1);
        Host.waitFor(() -> "抽奖".equals(App.app.plate.getName()));
        Host.thumbsShown(main);
        // Thirteen views are the new plate's twelve cards plus the "?" image.
        assertEquals(13, main.imageViews.size());
        assertNotNull(main.rouletteWheelView.getRouletteWheel().getWheelBitmap());
        // A new StartupActivity reloads the current plate, so the name found afterwards must have
        // been stored.
        Host.startup();
        assertEquals("抽奖", App.app.plate.getName());

        main.findViewById(R.id.btn_menu).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        Host.enterText("午饭");
        Host.waitFor(() -> "午饭".equals(App.app.plate.getName()));
        // Nine plates: the eight defaults plus the new one.
        assertEquals(9, PlateService.getInstance().getPlates().size());

        main.findViewById(R.id.btn_menu).performClick();
        // The delete button's label carries the current plate's name in quotes.
        assertEquals("删除\"午饭\"", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The first press asks for confirmation; the second confirms the delete.
        Host.press(DialogInterface.BUTTON_POSITIVE); // 确定
        // After the delete, the current plate falls back to the one a first start selects.
        Host.waitFor(() -> "做家务".equals(App.app.plate.getName()));
        assertEquals(8, PlateService.getInstance().getPlates().size());
        // The database and the in-memory list must both drop to eight.
        assertEquals(8, App.app.plates.size());
    }

    @Test
    public void anEmptyPlateNameAddsNothingAndTheLastPlateCannotBeDeleted() {
        main.findViewById(R.id.btn_menu).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        // An empty name must only raise a toast and leave the plate count unchanged.
        Host.enterText("");
        Host.waitFor(() -> "没有输入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, PlateService.getInstance().getPlates().size());

        // Leaves the current plate as the only one, so the dialog must hide its delete button.
        App.app.plates = new ArrayList<Plate>(Collections.singletonList(App.app.plate));
        main.findViewById(R.id.btn_menu).performClick();
        assertEquals(View.GONE, latest().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void theMenuShowsHelpAndAbout() {
        // The PopupMenu only supplies a Menu instance for the activity to fill; the null anchor is
        // never shown.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        // Zeroed so that the later check shows the menu handler records a touch.
        main.lastTouchTime = 0;
        main.onOptionsItemSelected(menu.findItem(R.id.action_help));
        assertTrue(main.lastTouchTime > 0);
        assertEquals("使用帮助", shadowOf(latest()).getTitle());
        assertTrue(shadowOf(latest()).getMessage().toString().contains(main.email));
        main.onOptionsItemSelected(menu.findItem(R.id.action_about));
        assertEquals("关于选一选", shadowOf(latest()).getTitle());
    }

    @Test
    public void anIdleScreenShowsTheAdAfterAMinuteAndFiveMinutesSinceTheLastOne() {
        long now = System.currentTimeMillis();
        // More than a minute idle and more than five minutes since the last ad, so the next check
        // must show the ad.
        main.lastTouchTime = now - 61_000;
        SharedPreferencesHelper.saveLong("last_show_time", now - 301_000);
        // waitFor idles the main looper 100 ms per round, which runs the periodic check.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("广告", shadowOf(latest()).getTitle());
        // Showing the ad stores the show time and resets the idle time, so the ad does not appear
        // again at once.
        Host.waitFor(() -> SharedPreferencesHelper.getLong("last_show_time") >= now);
        assertTrue(main.lastTouchTime >= now);
    }

    @Test
    public void noAdWhileTouchedOrWithinFiveMinutesOfTheLastOne() {
        // A touch resets the idle time; the check then does not look at the ad time at all.
        main.lastTouchTime = 0;
        // A touch anywhere in the window updates lastTouchTime.
        Host.touch(main.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(main.lastTouchTime > 0);
        // More than one check interval passes, yet no check reads the ad time while the screen was
        // recently touched.
        idle(16);
        assertEquals(0, adChecks());

        // The first check stores the time and waits a whole interval.
        main.lastTouchTime = System.currentTimeMillis() - 61_000;
        idle(15);
        // The stored time stays -1 until the first check saves it.
        Host.waitFor(() -> SharedPreferencesHelper.getLong("last_show_time") != -1);

        idle(15);
        // A second check finds the stored time less than five minutes old, so no dialog appears.
        Host.waitFor(() -> adChecks() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** How often the ad time was looked at. */
    private static int adChecks() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MakeAChoiceActivity")) {
            // Counts only entries with this prefix under the activity's log tag.
            if (item.msg.startsWith("上次广告显示时间")) {
                n++;
            }
        }
        return n;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs every posted task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
