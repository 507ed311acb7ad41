package com.seltarel.app.makeachoice.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.seltarel.app.makeachoice.draw.RouletteWheel;
import com.seltarel.app.makeachoice.draw.Trigger;

public class GLRouletteWheelView extends GLSurfaceView {
    static final String TAG = "GLRouletteWheelView";

    private final GameRenderer mRenderer;

    public GLRouletteWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
        mRenderer = new GameRenderer();

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(mRenderer);
    }

    /**
     * The trigger gets the touch first, then the pointer. The wheel only sees it when neither
     * claims it. Returning true keeps the rest of the gesture coming to this view. Before the GL
     * surface is created there is nothing to touch, and the event is not taken.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The renderer builds the trigger last, after the pointer and the wheel.
        if (mRenderer.getTrigger() == null) return false;

        boolean stopRotate = mRenderer.getTrigger().onTouchEvent(event);

        if (!stopRotate) {
            stopRotate = mRenderer.getPointer().onTouchEvent(event);
        }

        if (!stopRotate) {
            mRenderer.getRouletteWheel().onTouchEvent(event);
        }

        return true;
    }

    public RouletteWheel getRouletteWheel() {
        return mRenderer.getRouletteWheel();
    }

    public Trigger getTrigger() {
        return mRenderer.getTrigger();
    }

    public void setOnGameCreatedListener(GameRenderer.OnGameCreatedListener l) {
        mRenderer.setOnGameCreatedListener(l);
    }
}
