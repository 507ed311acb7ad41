/*
 * Test screen that shows a long sample paragraph in a custom TextView. On every draw the view
 * builds a closed four-point path and turns it into a Region. A touch listener logs each pointer
 * position and whether it lies inside that region.
 */
package com.seltarel.app.makeachoice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextActivity extends Activity {
	MyView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new MyView(this);
		view.setText("Android是一种基于Linux的自由及开放源代码的" +
				"操作系统，主要使用于移动设备，如智能手机和平板电脑，由Google公司和开放手机联盟领导及开发。" +
				"尚未有统一中文名称，中国大陆地区较多人使用“安卓”或“安致”。Android操作系统最初由Andy Rubin开发，" +
				"主要支持手机。2005年8月由Google收购注资。2007年11月，Google与84家硬件制造商、软件开发商及电信营运商" +
				"组建开放手机联盟共同研发改良Android系统。随后Google以Apache开源许可证的授权方式，发布了Android的源代码。" +
				"第一部Android智能手机发布于2008年10月。Android逐渐扩展到平板电脑及其他领域上，如电视、数码相机、游戏机等。" +
				"2011年第一季度，Android在全球的市场份额首次超过塞班系统，跃居全球第一。 2013年的第四季度，Android平台手机" +
				"的全球市场份额已经达到78.1%。[1]2013年09月24日谷歌开发的操作系统Android在迎来了5岁生日，全世界采用这款系统的设备数量已经达到10亿台。" +
				"");
		setContentView(view);
		System.out.println("hehe");
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println("touch " + event.getAction());

				Point point = new Point();
				point.x = (int) event.getX();
				point.y = (int) event.getY();
				Log.d(view.TAG, "point: " + point);
				// Region.contains takes integers, so the float touch position is truncated first.
				// For example, (120, 60) is inside: at y = 60 the left edge is at x ≈ 56 and the
				// right edge at x ≈ 193.
				if (view.r.contains(point.x, point.y)) {
					Log.d(view.TAG, "Touch IN");
				} else {
					Log.d(view.TAG, "Touch OUT");
				}

				// Returning true consumes the down event, so the move and up events of the same
				// gesture also reach this listener.
				return true;
			}
		});

	}

	class MyView extends TextView {
		List<Point> points = new ArrayList<Point>();
		static final String TAG = "MyView";
		Paint paint;
		Path p;
		Region r;
		{
			paint = new Paint();
			paint.setColor(Color.YELLOW);
		}

		public MyView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The path and region are rebuilt and replaced on every draw, so r always matches the
			// last drawn frame.
			p = new Path();
			p.moveTo(50, 50);
			p.lineTo(200, 50);
			p.lineTo(100, 200);
			p.lineTo(80, 100);
			p.close();
			RectF rectF = new RectF();
			// With exact bounds this gives (50, 50, 200, 200). setPath clips the path to this
			// region, so using the path's own bounds keeps the whole shape.
			p.computeBounds(rectF, true);

			r = new Region();
			r.setPath(p, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
		}
	}

}
