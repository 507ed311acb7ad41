package com.seltarel.app.makeachoice;

import com.seltarel.app.makeachoice.entity.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app as the launcher starts it, in Robolectric, with the GL host's part
 * done by Host; prints what the main screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.reset();
        MakeAChoiceActivity main = Host.start();
        System.out.println("分组: " + App.app.plate.getName() + " (共 " + App.app.plates.size() + " 个分组)");
        for (Card card : App.app.plate.getCards()) {
            System.out.println("  卡片: " + (card.getType() == Card.Type.Text ? card.getText() : "图片"));
        }
        System.out.println("略缩图: " + main.imageViews.size() + " (最后一个是问号)");
    }
}
