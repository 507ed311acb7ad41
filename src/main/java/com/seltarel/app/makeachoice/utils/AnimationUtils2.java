/*
 * Makes each view visible and slides it in from one screen width to the left of its place. The
 * motion decelerates and lasts the duration at the same index.
 */
package com.seltarel.app.makeachoice.utils;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 视图动画
 */
public class AnimationUtils2 {

    /**
     * 从屏幕左边滑入, 每个视图用对应的时长
     */
    public static void slideInLeft(View[] views, int[] durations) {
        // durations needs at least as many entries as views, or the loop throws an index
        // exception.
        for (int i = 0; i < views.length; i++) {
            TranslateAnimation animation = new TranslateAnimation(-Tools.getScreenWidth(), 0, 0, 0);
            animation.setDuration(durations[i]);
            animation.setInterpolator(new DecelerateInterpolator());
            views[i].setVisibility(View.VISIBLE);
            views[i].startAnimation(animation);
        }
    }
}
