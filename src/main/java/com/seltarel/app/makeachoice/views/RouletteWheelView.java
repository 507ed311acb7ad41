/*
 * Hosts the wheel game on a transparent SurfaceView drawn through a Canvas loop on its own thread.
 * The wheel, pointer and trigger are built in the constructor and shared by two threads: the UI
 * thread routes touches to them, and the drawing thread updates and draws them. Each created
 * surface starts a GameCycle thread, and surfaceDestroyed stops it and waits for it to end.
 */
package com.seltarel.app.makeachoice.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seltarel.app.makeachoice.draw.Pointer;
import com.seltarel.app.makeachoice.draw.RouletteWheel;
import com.seltarel.app.makeachoice.draw.Trigger;
import com.seltarel.app.makeachoice.utils.PrecisionTimer;

/**
 * This is the game view
 */
public class RouletteWheelView extends SurfaceView implements SurfaceHolder.Callback {

    static final String TAG = "RouletteWheelView";

    private GameCycle gameCycle;
    /**
     * Assigned after super() returns and before the constructor body, so the format and callback
     * calls there can use it.
     */
    private SurfaceHolder holder = getHolder();

    private RouletteWheel rouletteWheel;
    private Pointer pointer;
    private Trigger trigger;

    private int screenWidth;

    public RouletteWheelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Place the surface above the window
        setZOrderOnTop(true);

        // Establish a semi-transparent window for the SurfaceView
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Registering as callback ties the drawing thread's lifetime to the surface.
        holder.addCallback(this);
        setFocusable(true);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Each object gets half the screen width in pixels.
        rouletteWheel = new RouletteWheel(screenWidth / 2);
        rouletteWheel.setFriction(0.98f);

        pointer = new Pointer(screenWidth / 2);

        trigger = new Trigger(screenWidth / 2);
    }

    public Trigger getTrigger() {
        return trigger;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The trigger is asked first, then the pointer, and the wheel only when neither returns
        // true; the view consumes every event.
        boolean stopRotate = trigger.onTouchEvent(event);

        if (!stopRotate) {
            stopRotate = pointer.onTouchEvent(event);
        }

        if (!stopRotate) {
            rouletteWheel.onTouchEvent(event);
        }

        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A new thread for each surface, since a Thread cannot be started a second time after
            // surfaceDestroyed has ended it.
            gameCycle = new GameCycle(getContext(), holder);
            gameCycle.setPriority(Thread.MAX_PRIORITY);
            gameCycle.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the loop in run() exit after its current frame, and waits for it: the surface is gone
     * once this returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        gameCycle.done = false;
        try {
            gameCycle.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public RouletteWheel getRouletteWheel() {
        return rouletteWheel;
    }

    /**
     * Each new surface starts a new drawing thread. done starts true, and surfaceDestroyed clears
     * it, even before run() has begun.
     */
    class GameCycle extends Thread {
        public volatile boolean done = true;
        private Paint clearPaint = new Paint();
        private SurfaceHolder holder;
        /**
         * Constructed with 30.0; run() draws a frame only when readyForNextFrame() reports true.
         */
        private PrecisionTimer timer = new PrecisionTimer(30.0);

        public GameCycle(Context context, SurfaceHolder holder) {
            this.holder = holder;
            clearPaint.setColor(Color.TRANSPARENT);
            // SRC_IN with a fully transparent source gives zero alpha wherever it draws, which
            // erases the previous frame.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        @Override
        public void run() {
            Canvas c;

            timer.start();

            // Loops without sleeping while the timer is not ready for the next frame.
            while (done) {
                if (timer.readyForNextFrame()) {
                    synchronized (holder) {
                        c = holder.lockCanvas();
                        if (c == null) {
                            // A null canvas means the surface cannot be drawn, and the thread
                            // ends.
                            return;
                        }

                        // Erases only a screenWidth by screenWidth square from the top-left
                        // corner; pixels outside it are not cleared.
                        c.drawRect(new Rect(0, 0, screenWidth, screenWidth), clearPaint);

                        // Later draws cover earlier ones: the wheel over the trigger, the pointer
                        // on top.
                        trigger.updateAndDraw(c);

                        rouletteWheel.updateAndDraw(c);

                        pointer.updateAndDraw(c);
                    }

                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }
}
