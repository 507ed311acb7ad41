/*
 * Renders the wheel game with OpenGL ES 2.0 on the GLSurfaceView's thread. onSurfaceCreated sets
 * blending and the clear color, builds the wheel, pointer and trigger, then notifies the listener.
 * onSurfaceChanged sets the viewport and projection. onDrawFrame combines projection and camera
 * into one matrix and passes it to each object. The getters return null until the surface has been
 * created.
 */
package com.seltarel.app.makeachoice.views;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.seltarel.app.makeachoice.draw.Pointer;
import com.seltarel.app.makeachoice.draw.RouletteWheel;
import com.seltarel.app.makeachoice.draw.Trigger;
import com.seltarel.app.makeachoice.utils.Tools;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "GameRenderer";

    private final float[] mMVPMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];

    private RouletteWheel rouletteWheel;
    private Trigger trigger;
    private Pointer pointer;

    /**
     * A no-op default lets onSurfaceCreated call the listener without a null check;
     * setOnGameCreatedListener replaces it.
     */
    private OnGameCreatedListener createdListener = new OnGameCreatedListener() {
        @Override
        public void onGameCreated() {
            //do nothing
        }
    };

    public void setOnGameCreatedListener(final OnGameCreatedListener l) {
        this.createdListener = l;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Alpha blending lets the transparent parts of each object show what was drawn before it.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Set the background frame color
        GLES20.glClearColor(0.92549f, 0.92549f, 0.92549f, 1.0f);

        rouletteWheel = new RouletteWheel(Tools.getScreenWidth() / 2);
        rouletteWheel.setFriction(0.988f);

        pointer = new Pointer(Tools.getScreenWidth() / 2);

        trigger = new Trigger(Tools.getScreenWidth() / 2);

        // Runs on the GL thread, after all three objects exist, so the listener can use the
        // getters.
        createdListener.onGameCreated();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Redraw background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Set the camera position (View matrix)
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, -3, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        // Calculate the projection and view transformation
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        // Draw shape
        trigger.updateAndDraw(mMVPMatrix);
        // Draw order sets layering: the trigger at the back, the wheel over it, the pointer on
        // top.
        rouletteWheel.updateAndDraw(mMVPMatrix);

        pointer.updateAndDraw(mMVPMatrix);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        float ratio = (float) width / height;

        // Width 1080 and height 1920 give ratio 0.5625, so x spans ±0.5625 and y ±1 at the near
        // plane; with the camera at z = -3, the origin lies on the near plane at distance 3, and
        // depths 3 to 7 are kept.
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
    }

    public interface OnGameCreatedListener {
        public void onGameCreated();
    }

    public RouletteWheel getRouletteWheel() {
        return rouletteWheel;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public Pointer getPointer() {
        return pointer;
    }
}
