/*
 * Draws a draggable pointer (a line with a round hub) into a square bitmap of side 2·radius and
 * spins it. onTouchEvent grabs it only when the press falls on a thin band around the line, then
 * follows the finger by angle, and on release leaves a speed in degrees per frame. update then
 * applies acceleration and friction to rotation, and draw paints the bitmap rotated about its
 * centre on a Canvas. It returns true for the events it handles and has no stopped callback.
 */
package com.seltarel.app.makeachoice.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;

/**
 * 指针
 */
public class SecondPointer {
    static final String TAG = "SecondPointer";
    // 指针图像
    private Bitmap pointerBitmap;

    // 指针在屏幕中的位置
    private int x;
    private int y;

    // 指针半径
    private int radius;

    // 指针转过的角度
    private float rotation;
    // 上次的角度
    private float oldRotation;

    // 是否正在拖动
    private boolean dragging = false;
    // 手指和中心线之间的夹角
    private float dr = 0;

    // 速度
    private float velocity;
    private float oldVelocity;
    private float oldOldVelocity;
    // 加速度
    private float acceleration;
    // 摩擦力
    private float friction = 1f;

    /**
     * 构造函数
     *
     * @param radius
     */
    public SecondPointer(int radius) {
        // At rotation 0 the line runs straight up from y = 35 to 30 pixels below the centre, 12
        // pixels thick, with a disc of radius 20 at the centre; the touch band in onTouchEvent
        // follows this shape.
        this.radius = radius;

        Paint pointerPaint = new Paint();
        pointerPaint.setAntiAlias(true);
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        pointerPaint.setColor(Color.parseColor("#3fbde6"));
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pointerPaint.setStrokeWidth(12);
        canvas.drawLine(radius, 35, radius, radius+30, pointerPaint);
        pointerPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, 20, pointerPaint);
        pointerBitmap = bitmap;
    }

    /**
     * Below 0.001 it returns before friction and rotation, so the pointer stays still while
     * velocity keeps that small value; acceleration is never cleared here.
     */
    public void update() {
        if (dragging) return;

        velocity += acceleration;
        if (Math.abs(velocity) < 0.001) return;
        velocity *= friction;

        rotation += velocity;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(x, y);

        // 绕当前图片中心旋转
        canvas.rotate(rotation, pointerBitmap.getWidth() / 2, pointerBitmap.getHeight() / 2);
        canvas.drawBitmap(pointerBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * 更新并且绘制
     *
     * @param canvas
     */
    public void updateAndDraw(Canvas canvas) {
        update();
        draw(canvas);
    }

    /**
     * Returns true for a press that grabs the pointer and for moves, release and cancel during a
     * grab; otherwise it returns false, leaving the event to other handlers.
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

                // 计算点击区域
                float realRotation=rotation-90;
                float rectAngle=6;
                int ltx=(int)(radius+radius*Math.cos(Math.PI/180*(realRotation-rectAngle)));
                int lty=(int)(radius+radius*Math.sin(Math.PI/180*(realRotation-rectAngle)));
                int rtx=(int)(radius+radius*Math.cos(Math.PI/180*(realRotation+rectAngle)));
                int rty=(int)(radius+radius*Math.sin(Math.PI/180*(realRotation+rectAngle)));

                realRotation=realRotation+180;
                int lbx=(int)(radius+30*Math.cos(Math.PI/180*(realRotation-rectAngle)));
                int lby=(int)(radius+30*Math.sin(Math.PI/180*(realRotation-rectAngle)));
                int rbx=(int)(radius+30*Math.cos(Math.PI/180*(realRotation+rectAngle)));
                int rby=(int)(radius+30*Math.sin(Math.PI/180*(realRotation+rectAngle)));

                Path path=new Path();
                path.moveTo(ltx,lty);
                path.lineTo(rtx,rty);
                path.lineTo(lbx,lby);
                path.lineTo(rbx,rby);
                path.close();
                RectF rectF=new RectF();
                path.computeBounds(rectF,true);
                Region region=new Region();
                // Region.setPath needs a clip region, and the path's own bounds keep the whole
                // shape inside it.
                region.setPath(path,new Region((int) rectF.left,(int) rectF.top,(int) rectF.right,(int) rectF.bottom));
                // 点击区域以指针图像为坐标系
                if(!region.contains((int)(mx-x),(int)(my-y))){
                    return false;
                }
                dragging = true;
                float a = angle(mx, my);
                // The angle offset keeps the pointer under the finger without a jump when the drag
                // starts.
                dr = a - rotation;

                oldRotation = rotation;
                oldVelocity = 0;
                oldOldVelocity = 0;
                velocity = 0;

                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // If the last sample slowed down, it is replaced by the larger of the two
                    // earlier magnitudes, keeping the last sign; samples 3, 6, 4 (oldest first)
                    // give 6.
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
                    return true;
                }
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
                    if (velocity > 180) velocity -= 360;
                    else if (velocity < -180) velocity += 360;
                    oldRotation = rotation;
                    System.out.println("速度:" + velocity);

                    return true;

                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the grab but keeps the last move's speed as it is.
                if (dragging) {
                    dragging = false;
                    return true;
                }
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
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public float getRotation() {
        return rotation;
    }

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

    public Bitmap getPointerBitmap() {
        return pointerBitmap;
    }

    /**
     * Replaces only the drawn image; the touch band is still computed from radius and the shape
     * drawn in the constructor.
     */
    public void setPointerBitmap(Bitmap pointerBitmap) {
        this.pointerBitmap = pointerBitmap;
    }

    public float getVelocity() {
        return velocity;
    }

    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Moves the centre used for hit tests and angles; the bitmap is not redrawn.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }


    public float getAcceleration() {
        return acceleration;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    public float getFriction() {
        return friction;
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }
}
