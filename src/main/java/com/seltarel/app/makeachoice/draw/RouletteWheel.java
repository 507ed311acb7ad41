/*
 * Draws a spinnable wheel from a square bitmap of side 2·radius and turns it with a simple physics
 * step. onTouchEvent lets a finger drag the wheel by angle, and on release it leaves a speed in
 * degrees per frame. On each frame, update adds acceleration, applies friction, advances rotation
 * and calls the stopped listener when the speed reaches zero. The same rotation is rendered either
 * on an Android Canvas or as a textured quad through OpenGL ES 2.0. The GL work in the constructor
 * and in draw(float[]) therefore needs a current GL context on the calling thread.
 */
package com.seltarel.app.makeachoice.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.utils.GLHelper;
import com.seltarel.app.makeachoice.utils.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * 转盘
 */
public class RouletteWheel {
    static final String TAG = "RouletteWheel";
    // 转盘图像
    private Bitmap wheelBitmap;
    /**
     * Bound to wheelBitmap by createDefaultBitmap; the drawing helpers paint the default picture
     * through it.
     */
    private Canvas wheelBitmapCanvas;
    private Paint wheelBitmapPaint;

    // 转盘在屏幕中的位置
    private int x;
    /**
     * Together with x, this is the top-left corner of the wheel on screen; touch maths uses the
     * centre (x + radius, y + radius).
     */
    private int y;

    // 转盘半径
    private int radius;

    // 转盘转过的角度
    private float rotation;
    // 上次的角度
    private float oldRotation;

    // 是否正在拖动
    private boolean dragging = false;
    // 手指和中心线之间的夹角
    private float dr = 0;

    // 速度
    private float velocity;
    /**
     * The two previous per-move speeds, shifted down on each ACTION_MOVE so that ACTION_UP can
     * look back two samples.
     */
    private float oldVelocity;
    private float oldOldVelocity;
    // 加速度
    private float acceleration;
    // 摩擦力
    private float friction = 1f;

    // GL
    private int[] textures = null;
    // Bitmap是否需要更新GL纹理
    private boolean needUpdateTexture;
    /**
     * The vertex shader multiplies each corner by uMVPMatrix and passes its texture coordinate on
     * unchanged.
     */
    private String vertexSource = "attribute vec4 vPosition;" +
            "uniform mat4 uMVPMatrix;" +
            "attribute vec2 a_texCoord;" +
            "varying vec2 v_texCoord; " +
            "void main(){ " +
            "    gl_Position = uMVPMatrix*vPosition;" +
            "    v_texCoord  = a_texCoord; " +
            "}";
    /**
     * The fragment shader samples the wheel texture at the interpolated coordinate, at low float
     * precision.
     */
    private String fragmentSource = "precision lowp float;" +
            "varying vec2 v_texCoord;" +
            "uniform sampler2D u_samplerTexture;" +
            "void main(){" +
            "  gl_FragColor = texture2D(u_samplerTexture, v_texCoord);" +
            "}";

    /**
     * A quad covering -1..1 in x and y. Each vertex is five floats (x, y, z, then u, v), which is
     * why draw uses a stride of 4 * (3 + 2) bytes and starts the texture pointer at float 3.
     */
    private float quadVertex[] = {
            -1.0f, 1.0f, 0.0f, 0f, 1f,
            -1.0f, -1.0f, 0.0f, 0f, 0f,
            1.0f, -1.0f, 0.0f, 1f, 0f,
            1.0f, 1.0f, 0.0f, 1f, 1f};
    /**
     * Two triangles, 0-1-2 and 2-3-0, that together cover the quad.
     */
    private short[] quadIndex = new short[]{0, 1, 2, 2, 3, 0};
    private FloatBuffer vertex;
    private ShortBuffer index;
    /**
     * Rebuilt on each GL draw as a rotation of `rotation` degrees about the z axis.
     */
    private final float[] mRotationMatrix = new float[16];
    private int mMVPMatrixHandle;

    /**
     * The program and its locations are found once in the constructor and reused by every GL draw.
     */
    int program;
    int attribPosition;
    int attribTexCoord;
    int uniformTexture;

    /**
     * Ring and background colours, read by createDefaultBitmap while the constructor builds the
     * bitmap.
     */
    private int lineColor = Color.WHITE;
    private int bgColor = Color.LTGRAY;

    // 转盘旋转监听
    private OnRouletteWheelStoppedListener onRouletteWheelStoppedListener = new OnRouletteWheelStoppedListener() {
        // The default listener does nothing, so update can call it before any listener has been
        // set.
        @Override
        public void onRouletteWheelStopped(float rotation) {

        }
    };

    /**
     * Receives the rotation in degrees when a spin slows to a stop in update; the value is not
     * reduced to 0..360.
     */
    public interface OnRouletteWheelStoppedListener {
        void onRouletteWheelStopped(float rotation);
    }

    /**
     * Builds the default picture first, then the direct native-order buffers that GL reads vertex
     * and index data from, then the shader program and its locations, and finally the texture made
     * from the bitmap.
     */
    public RouletteWheel(int radius) {
        this.radius = radius;

        // 创建转盘转盘bitmap
        createDefaultBitmap();

        // Each float takes 4 bytes and each short 2; position(0) after put rewinds so that GL
        // reads from the first element.
        vertex = ByteBuffer.allocateDirect(quadVertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertex.put(quadVertex).position(0);
        index = ByteBuffer.allocateDirect(quadIndex.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        index.put(quadIndex).position(0);
        program = GLHelper.loadProgram(vertexSource, fragmentSource);

        attribPosition = GLES20.glGetAttribLocation(program, "vPosition");
        attribTexCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
        uniformTexture = GLES20.glGetUniformLocation(program, "u_samplerTexture");
        textures = GLHelper.loadTexture(wheelBitmap);
        // The bitmap is kept for draw(Canvas).
    }


    public void setOnRouletteWheelStoppedListener(OnRouletteWheelStoppedListener onRouletteWheelStoppedListener) {
        this.onRouletteWheelStoppedListener = onRouletteWheelStoppedListener;
    }

    /**
     * Only stores the bitmap and raises the flag. The upload happens at the next draw(float[]),
     * which then recycles this bitmap.
     */
    public void setPictureBitmap(Bitmap bitmap) {
        this.wheelBitmap = bitmap;
        needUpdateTexture = true;
    }

    /**
     * 生成图片转盘bitmap
     *
     * @param pictures
     */
    private void createPictureBitmap(List<Bitmap> pictures) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Tools.saveRouletteWheelCache(wheelBitmap);
            }
        }).start();
    }

    /**
     * 生成默认转盘bitmap
     */
    private void createDefaultBitmap() {
        wheelBitmapPaint = new Paint();
        wheelBitmapPaint.setAntiAlias(true);
        // The bitmap is 2·radius square, so its centre (radius, radius) is the wheel centre.
        wheelBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        wheelBitmapCanvas = new Canvas(wheelBitmap);

        Canvas canvas = wheelBitmapCanvas;

        // The background is drawn first, then the ring, so the ring's stroke covers the edge of
        // the fill.
        drawCircleBackground(canvas, radius, bgColor);
        drawCircleRing(canvas, radius);

        wheelBitmapPaint.setStyle(Paint.Style.STROKE);
        wheelBitmapPaint.setStrokeWidth(App.strokeWidth);
        wheelBitmapPaint.setColor(Color.WHITE);

        // x and y are still 0 while the constructor runs, so this small ring sits at the bitmap
        // centre.
        canvas.drawCircle(x + radius, y + radius, 15, wheelBitmapPaint);

        // Centres a question mark half way between the top edge and the centre, with a text size
        // of 80% of the radius; for example, radius 200 gives centre (200, 100) and size 160.
        drawText(canvas, "?", radius, radius/2, 0, (int) (radius * 0.8));
    }

    /**
     * 绘制文字
     *
     * @param str
     * @param x
     * @param y
     * @param rotation
     */
    private void drawText(Canvas canvas, String str, float x, float y, float rotation, int fontSize) {
        // save and restore keep the translate and rotate from leaking onto the shared canvas.
        canvas.save();
        Paint textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);

        canvas.translate(x, y);
        Rect bounds = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), bounds);

        // Text bounds are measured from the baseline origin, so shifting by minus their centre
        // puts the middle of the glyphs, not the baseline start, at (x, y).
        canvas.translate(-bounds.centerX(), -bounds.centerY());

        // 绕当前文字中心旋转
        canvas.rotate(rotation, bounds.centerX(), bounds.centerY());

        canvas.drawText(str, 0, 0, textPaint);
        canvas.restore();
    }

    /**
     * 绘制圆形切割线
     *
     * @param canvas
     * @param radius
     */
    private void drawCircleRing(Canvas canvas, int radius) {
        canvas.save();
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(lineColor);
        circlePaint.setStyle(Paint.Style.STROKE);

        // width is half the stroke plus one, and the stroke drawn is 2·width − 2. With strokeWidth
        // 5: width is 3, the stroke is 4, and insetting the oval by 3 keeps the 2-pixel
        // half-stroke inside the bitmap.
        int width = App.strokeWidth / 2 + 1;
        // Translates by the field radius (the bitmap centre), while the oval uses the parameter,
        // so the ring stays centred for any radius passed in.
        canvas.translate(this.radius, this.radius);
        circlePaint.setStrokeWidth(width * 2 - 2);

        RectF rectF = new RectF(-radius + width, -radius + width, radius - width, radius - width);
        canvas.drawOval(rectF, circlePaint);
        canvas.restore();
    }

    /**
     * 绘背景
     *
     * @param canvas
     * @param radius
     */
    private void drawCircleBackground(Canvas canvas, int radius, int color) {
        canvas.save();
        Paint circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.FILL);

        // The fill is 3 dp smaller than the radius, which leaves a margin inside the ring.
        canvas.drawCircle(this.radius, this.radius, radius - Tools.dip2px(3f), circlePaint);
        canvas.restore();
    }


    /**
     * Runs one animation step and does nothing while a finger holds the wheel. Speeds under 0.05
     * snap to zero and clear the acceleration; otherwise friction scales the speed. With friction
     * 0.9 and speed 0.06, the speed goes to 0.054, then 0.0486, and on the third step it becomes
     * 0.
     */
    public void update() {
        if (dragging) return;

        // This local, not the field, keeps the speed from before the step, so a stop is seen as a
        // change from non-zero to zero and the listener fires once per stop.
        float oldVelocity = velocity;
        velocity += acceleration;
        if (Math.abs(velocity) < 0.05f) {
            velocity = 0;
            acceleration = 0;
        } else {
            velocity *= friction;
        }

        rotation += velocity;
        if (oldVelocity != 0 && velocity == 0) {
            onRouletteWheelStoppedListener.onRouletteWheelStopped(rotation);
        }

    }

    /**
     * Moves to (x, y), then rotates about the bitmap centre. Canvas.rotate turns clockwise for
     * positive degrees, which matches angle() because screen y grows downwards.
     */
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(x, y);

        // 绕当前图片中心旋转
        canvas.rotate(rotation, wheelBitmap.getWidth() / 2, wheelBitmap.getHeight() / 2);
        canvas.drawBitmap(wheelBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Draws the texture on the quad, rotated by `rotation` degrees about z and then transformed by
     * mvpMatrix.
     */
    public void draw(float[] mvpMatrix) {
        // Create a rotation transformation for the triangle

        float[] scratch = new float[16];
        // Apply the rotation.
        Matrix.setRotateM(mRotationMatrix, 0, rotation, 0, 0, 1f);

        // Combine the rotation matrix with the projection and camera view
        // Note that the mMVPMatrix factor *must be first* in order
        // for the matrix multiplication product to be correct.
        Matrix.multiplyMM(scratch, 0, mvpMatrix, 0, mRotationMatrix, 0);


        // 添加程序到OpenGL ES环境
        GLES20.glUseProgram(program);

        GLES20.glEnableVertexAttribArray(attribPosition);
        GLES20.glEnableVertexAttribArray(attribTexCoord);
        GLES20.glUniform1i(uniformTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        // Bitmap是否需要更新纹理
        if (needUpdateTexture) {
            if (wheelBitmap != null && !wheelBitmap.isRecycled()) {
                // Copies the new pixels into the existing texture from its corner without
                // reallocating it. The bitmap is then recycled and wheelBitmap set to null, so the
                // pixels live only in the texture.
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, wheelBitmap);
                wheelBitmap.recycle();
                wheelBitmap = null;
            }
            // Cleared even when no usable bitmap was found, so a null or recycled bitmap is not
            // retried on every frame.
            needUpdateTexture = false;
        }

        vertex.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 4 * (3 + 2), vertex);
        vertex.position(3);
        GLES20.glVertexAttribPointer(attribTexCoord, 2, GLES20.GL_FLOAT, false, 4 * (3 + 2), vertex);

        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLHelper.checkGlError("glGetUniformLocation");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, scratch, 0);
        GLHelper.checkGlError("glUniformMatrix4fv");

        // Six indices, making two triangles, read from the client-side index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadIndex.length, GLES20.GL_UNSIGNED_SHORT, index);
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTexCoord);

    }

    public void updateAndDraw(Canvas canvas) {
        update();
        draw(canvas);
    }

    /**
     * 更新动画并且绘制
     * 在GLSurfaceView中调用
     *
     * @param mMVPMatrix
     */
    public void updateAndDraw(float[] mMVPMatrix) {
        update();
        draw(mMVPMatrix);
    }

    /**
     * Always returns false, so the event is never reported as consumed. A press grabs the wheel
     * only when it lands within radius of the centre.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float mx = event.getX();
        float my = event.getY();

        float cx = x + radius;
        float cy = y + radius;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float distance = distance(mx, my, cx, cy);
                if (distance > radius) break;

                dragging = true;
                float a = angle(mx, my);
                // dr holds the finger's angle relative to the wheel, so the wheel does not jump. A
                // finger at 30° with rotation 10 gives dr 20, and a later finger angle of 45 sets
                // rotation to 25.
                dr = a - rotation;

                oldRotation = rotation;
                // Clears the speed history so a new drag does not reuse old samples; velocity 0
                // also ends any spin in progress.
                oldVelocity = 0;
                oldOldVelocity = 0;
                velocity = 0;

                break;
            case MotionEvent.ACTION_UP:
                // Only the end of a drag sets the speed. If the last move sample slowed down,
                // the larger of the two earlier magnitudes is used, and the sign still comes from
                // the last sample. For example, -2, 5 and 8 give -8.
                if (!dragging) break;
                boolean isPositive = velocity >= 0;

                velocity = Math.abs(velocity);
                oldVelocity = Math.abs(oldVelocity);
                oldOldVelocity = Math.abs(oldOldVelocity);
                if (velocity < oldVelocity) {
                    if (oldVelocity < oldOldVelocity) {
                        velocity = oldOldVelocity;
                    } else {
                        velocity = oldVelocity;
                    }
                }

                velocity = isPositive ? velocity : -velocity;

                dragging = false;

                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    a = angle(mx, my);
                    rotation = a - dr;

                    oldOldVelocity = oldVelocity;
                    oldVelocity = velocity;
                    // Speed is the number of degrees turned since the previous move event. Where the
                    // angle wraps between 180 and -180, the turn is taken the short way round.
                    velocity = rotation - oldRotation;
                    // For example, going from 170 to -175 gives a raw difference of -345, which is
                    // corrected to +15.
                    if (velocity > 180) velocity -= 360;
                    else if (velocity < -180) velocity += 360;
                    oldRotation = rotation;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps whatever speed the last move produced, without the
                // look-back done on release.
                dragging = false;
                break;
        }
        return false;
    }

    /**
     * 根据触摸点坐标，计算和中心点的夹角
     *
     * @param mx
     * @param my
     * @return
     */
    private float angle(float mx, float my) {
        // Takes atan2 of the offset from the centre, in degrees between -180 and 180. 0 points
        // right, and since screen y points down, a point straight below the centre gives 90.
        float cx = x + radius;
        float cy = y + radius;

        float dx = mx - cx;
        float dy = my - cy;

        float c = (float) Math.atan2(dy, dx);

        // 注意返回的是度数
        return (float) (c * (180 / Math.PI));
    }

    /**
     * 计算（x1,y1）和（x2,y2）之间的距离
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    private float distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance. The touch test compares it with radius, so a press exactly on the
        // rim still counts as inside.
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Sets the angle directly without touching velocity, so a running spin continues from the new
     * angle.
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Null once a picture has been uploaded by draw(float[]).
     */
    public Bitmap getWheelBitmap() {
        return wheelBitmap;
    }

    public float getVelocity() {
        return velocity;
    }

    /**
     * Speed in degrees per update call; a non-zero value starts a spin that update slows by
     * friction.
     */
    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Affects only the centre and touch maths; the bitmap built in the constructor keeps its size.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }


    public float getAcceleration() {
        return acceleration;
    }

    /**
     * Multiplier applied to the speed on each update; 1 keeps the speed, and values below 1 slow
     * it down.
     */
    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getFriction() {
        return friction;
    }

    /**
     * Added to the speed before friction on each update, and cleared again once the speed falls
     * under 0.05.
     */
    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }
}
