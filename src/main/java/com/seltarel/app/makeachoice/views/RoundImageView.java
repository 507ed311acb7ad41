/*
 * Draws the image, then paints over its corners so a 72 dp square shows 6 dp rounded corners.
 */
package com.seltarel.app.makeachoice.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.seltarel.app.makeachoice.utils.Tools;

public class RoundImageView extends ImageView {
    Paint paint;
    Path roundRect;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The same gray as the GL renderer's clear color, since 236/255 ≈ 0.92549.
        paint.setColor(Color.parseColor("#ffececec"));
        paint.setAntiAlias(true);

        int sw = Tools.dip2px(72);

        // The square is traced clockwise and the rounded rectangle counter-clockwise. Under the
        // default winding fill their windings cancel inside the rounded rectangle, so only the
        // four corner slivers are filled.
        roundRect = new Path();
        roundRect.moveTo(0, 0);
        roundRect.lineTo(sw, 0);
        roundRect.lineTo(sw, sw);
        roundRect.lineTo(0, sw);
        roundRect.lineTo(0, 0);

        roundRect.addRoundRect(new RectF(0, 0, sw, sw), Tools.dip2px(6), Tools.dip2px(6), Path.Direction.CCW);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawPath(roundRect, paint);
    }
}
