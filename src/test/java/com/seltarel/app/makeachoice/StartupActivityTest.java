/*
 * Runs StartupActivity twice on the same App after a singleton reset: the first run fills the
 * default plates and opens the main screen, and the second must find the data in place and add
 * nothing.
 */
package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.seltarel.app.makeachoice.db.PlateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void firstStartFillsDefaultPlatesThenLaterStartsSkipIt() {
        StartupActivity first = Host.startup();
        assertEquals(MakeAChoiceActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The progress text ends on the last default plate with the count 8/8.
        assertEquals("正在准备数据… 分组: 日子 (8/8)",
                ((TextView) first.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(8, PlateService.getInstance().getPlates().size());
        assertEquals("做家务", App.app.plate.getName());
        assertEquals(6, App.app.plate.getCards().size());
        assertNotNull(App.app.platePicture);

        StartupActivity second = Host.startup();
        // A later start skips the filling step, so the progress text stays empty and the plate
        // count stays at eight.
        assertEquals("", ((TextView) second.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(8, PlateService.getInstance().getPlates().size());
    }
}
