package com.seltarel.app.makeachoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
        Intent next = Host.startup();
        assertEquals(MakeAChoiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(8, PlateService.getInstance().getPlates().size());
        assertEquals("做家务", App.app.plate.getName());
        assertEquals(6, App.app.plate.getCards().size());
        assertTrue(App.app.platePicture != null);

        Host.startup();
        assertEquals(8, PlateService.getInstance().getPlates().size());
    }
}
