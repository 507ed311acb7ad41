/*
 * Draws a pointer (an arrow with a round hub) and spins it either under the finger or freely with
 * inertia. The constructor paints the arrow into a square Bitmap 2*radius wide, then builds a
 * textured quad and shader program, so the same image can be drawn with OpenGL ES 2.0 or with a
 * Canvas. onTouchEvent grabs the pointer, turns it with the finger and records recent angle
 * changes. On release that motion becomes velocity, which update() adds to rotation each frame
 * after applying acceleration and friction. x, y, rotation and velocity are shared by the touch,
 * update and Canvas paths, while the GL path is placed only by the matrix passed in.
 */
package com.seltarel.app.makeachoice.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.seltarel.app.makeachoice.utils.GLHelper;
import com.seltarel.app.makeachoice.utils.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Pointer {

	static final String TAG = "Pointer";

	/**
	 * GL texture names from GLHelper.loadTexture; only element 0 is bound when drawing.
	 */
	private int[] textures = null;
	// 位置
	private int x, y;

	// 雷达半径
	private int radius;
	/**
	 * Degrees, applied clockwise about the bitmap centre by draw(Canvas); update() never wraps it,
	 * so it grows without bound while spinning.
	 */
	private float rotation;// 旋转角
	/**
	 * Degrees per update() call when spinning freely; while dragging, the degrees turned since the
	 * previous ACTION_MOVE.
	 */
	private float velocity; // 旋转速度
	/**
	 * The two move deltas before velocity, shifted along on each ACTION_MOVE and read on release
	 * to pick the fling speed.
	 */
	private float oldVelocity, oldOldVelocity;
	/**
	 * Rotation at the previous move event, the base for the next delta.
	 */
	private float oldRotation;
	// 加速度
	private float acceleration;

	private Bitmap pointerBitmap;
	private boolean dragging = false;

	/**
	 * Finger angle minus rotation at grab, so the pointer keeps its offset from the finger instead
	 * of jumping to it.
	 */
	private float dr = 0f;

	// 转盘减速因数，每次滚动减速
	private float friction = 1f;

	/**
	 * onTouchEvent returns false for every event until this is set true.
	 */
	private boolean touchable = false;

	// OpemGL绘制使用

	private FloatBuffer vertex;
	/**
	 * Four vertices, each x, y, z then u, v: five floats (20 bytes), the stride draw(float[])
	 * passes. The quad spans -1 to 1 in x and y.
	 */
	private float[] quadVertex = {
    -1.0f, 1.0f, 0.0f,
    0.0f, 1.0f,
    -1.0f, -1.0f, 0.0f,
    0.0f, 0.0f,
    1.0f, -1.0f, 0.0f,
    1.0f, 0.0f,
    1.0f, 1.0f, 0.0f, 
    1.0f , 1.0f};


	private ShortBuffer index;
	/**
	 * Two triangles over the four corners, 0-1-2 and 2-3-0.
	 */
	private short[] quadIndex = {
	0,1,2,
	2,3,0};

	private int mMVPMatrixHandle;

	// 顶点着色器
	private String vertexSource = ""
			+ "attribute vec4 vPosition;" 
			+ "uniform mat4 uMVPMatrix;" 
			+"attribute vec2 a_texCoord;" 
			+"varying vec2 v_texCoord; " 
			+ "void main(){" 
			+ "     gl_Position = uMVPMatrix*vPosition;" 
			+"    v_texCoord  = a_texCoord; " 
			+ "}";

	// 片段着色器
	private String fragmentSource = "" 
			+ "precision lowp float;" 
			+"varying vec2 v_texCoord;" + "uniform sampler2D u_samplerTexture;void main(){"
			+ "  gl_FragColor = texture2D(u_samplerTexture, v_texCoord);" + "}";
	int program;
	int attribPosition;
	int attribTexCoord;
	int uniformTexture;

	
	/**
	 * Needs a current OpenGL ES context on the calling thread, since it looks up shader handles
	 * and uploads the texture here.
	 */
	public Pointer(int radius) {

		this.radius = radius;

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// 以下是绘制雷达指针

		// 新建一个radius*2的图，用来画指针
		Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		// 把bitmap作为画板
		Canvas canvas = new Canvas(bitmap);
		int arrowWidth = Tools.dip2px(10);
		int bry, brx, blx, bly;

		int hubRadius = Tools.dip2px(18);
		// The base points lie 18 degrees to each side of the arrow's line.
		double baseAngle = Math.toRadians(18);
		// The base corners sit arrowWidth from the centre at -108 and -72 degrees, just above the
		// centre in screen coordinates, so the triangle runs up from there to the tip at
		// 0.3*radius from the top edge.
		brx = (int) (radius + arrowWidth * Math.cos(-baseAngle - Math.PI / 2));
		bry = (int) (radius + arrowWidth * Math.sin(-baseAngle - Math.PI / 2));
		blx = (int) (radius + arrowWidth * Math.cos(baseAngle - Math.PI / 2));
		bly = (int) (radius + arrowWidth * Math.sin(baseAngle - Math.PI / 2));
		Path arrow = new Path();
		arrow.moveTo(radius, radius * 0.3f);
		arrow.lineTo(blx, bly);
		arrow.lineTo(brx, bry);
		arrow.close();
		paint.setColor(Color.parseColor("#007ab9"));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(arrow, paint);

		// 画尖顶点

		canvas.drawCircle(radius, radius, hubRadius, paint);

		// 这里也可以从外面直接获取Bitmap，不用我这种画法，看个人须要
		// 图旋转180度
		Matrix m = new Matrix();
		// A half turn keeps the square 2*radius size, so the arrow ends up pointing down with the
		// hub still at the centre.
		m.postRotate(-180);

		Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// The unrotated source is recycled; only the rotated copy is kept.
		bitmap.recycle();
		bitmap = dstbmp;

		// 以上是绘制雷达指针

		pointerBitmap = bitmap;

		// 以下是OpenGL绘制的初始化
		vertex = ByteBuffer.allocateDirect(quadVertex.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// GL reads from direct, native-order buffers; position is reset to 0 because put leaves it
		// at the end.
		vertex.put(quadVertex).position(0);

		index = ByteBuffer.allocateDirect(quadIndex.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		index.put(quadIndex).position(0);

		// 加载着色器程序
		program = GLHelper.loadProgram(vertexSource, fragmentSource);
		// 获取属性
		attribPosition = GLES20.glGetAttribLocation(program, "vPosition");
		attribTexCoord = GLES20.glGetAttribLocation(program, "a_texCoord");

		// 获取Uniform变量
		uniformTexture = GLES20.glGetUniformLocation(program, "u_samplerTexture");

		// 加载图形数据

		textures = GLHelper.loadTexture(pointerBitmap);

		System.out.println(">>Pointer纹理加载完成:" + textures[0]);
		// The bitmap is kept for draw(Canvas).
	}


	/**
	 * Free-spin step, skipped while dragging. Example: velocity 10, acceleration 0, friction 0.9
	 * gives velocity 9 and rotation +9. With the default friction of 1 the speed never decays.
	 */
	public void update() {

		if (!dragging) {


			velocity += acceleration;
			// Below this threshold friction is not applied and rotation does not move, though
			// acceleration is still added on each call.
			if (Math.abs(velocity) < 0.001) {
				return;
			}


			velocity *= friction;

		


			rotation += velocity;

		}

	}





	// 使用OpenGL ES绘制
	public void draw(float[] mvpMatrix) {
		// x, y and rotation are not read here; the caller's mvpMatrix alone places and turns the
		// quad.
		GLES20.glUseProgram(program);
		// 启用顶点属性
		GLES20.glEnableVertexAttribArray(attribPosition);
		GLES20.glEnableVertexAttribArray(attribTexCoord);

		// 设置Uniform变量来选择使用第一个纹理单元（Texture Unit）
		GLES20.glUniform1i(uniformTexture, 0);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

		// Both attributes read the same interleaved buffer with a 20-byte stride; offset 0 starts
		// at x, offset 3 at u.
		vertex.position(0);
		GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 5 * 4, vertex);

		// 指定纹理坐标属性
		vertex.position(3);
		GLES20.glVertexAttribPointer(attribTexCoord, 2, GLES20.GL_FLOAT, false, 5 * 4, vertex);

		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		GLHelper.checkGlError("glGetUniformLocation");

		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		GLHelper.checkGlError("glUniformMatrix4fv");

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadIndex.length, GLES20.GL_UNSIGNED_SHORT, index);

		GLES20.glDisableVertexAttribArray(attribPosition);
		GLES20.glDisableVertexAttribArray(attribTexCoord);
	}

	// 普通绘制
	public void draw(Canvas canvas) {
		// x, y is the bitmap's top-left corner. For the built bitmap the pivot is (x + radius, y +
		// radius), the same centre onTouchEvent uses.
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(rotation, pointerBitmap.getWidth() / 2, pointerBitmap.getHeight() / 2);
		canvas.drawBitmap(pointerBitmap, 0, 0, null);
		canvas.restore();
	}

	public void updateAndDraw(Canvas canvas) {
		update();
		draw(canvas);
	}

	public void updateAndDraw(float[] mvpMatrix) {
		update();
		draw(mvpMatrix);
	}

	/****************************** 触摸事件区问 *******************************/

	public boolean onTouchEvent(MotionEvent event) {
		
		if(!touchable)
			return false;
		
		float etx = event.getX();
		float ety = event.getY();

		// 获取当前圆心
		float cx = x + radius;
		float cy = y + radius;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			// A press farther than radius from the centre is not taken.
			float dis = distance(etx, ety, cx, cy);
			if (dis > radius) {
				return false;
			}
		
				// Hit area: a thin quad along screen angle rotation - 90 degrees, 6 degrees to
				// each side, from the rim through the centre to 30 px beyond it. At rotation 0 it
				// runs from just below the centre up to the top edge, in bitmap coordinates.
				float realRotation = rotation - 90f;
				float rectAngle = 6;

				// 指针的路径

				int tlx, tly, trx, tdy, brx, bry, blx, bly;
				tlx = (int) (radius + radius * Math.cos(((realRotation - rectAngle) * Math.PI) / 180));
				tly = (int) (radius + radius * Math.sin(((realRotation - rectAngle) * Math.PI) / 180));
				trx = (int) (radius + radius * Math.cos(((realRotation + rectAngle) * Math.PI) / 180));
				tdy = (int) (radius + radius * Math.sin(((realRotation + rectAngle) * Math.PI) / 180));

				float realRotation2 = realRotation + 180;

				brx = (int) (radius + 30 * Math.cos(((realRotation2 - rectAngle) * Math.PI) / 180));
				bry = (int) (radius + 30 * Math.sin(((realRotation2 - rectAngle) * Math.PI) / 180));

				blx = (int) (radius + 30 * Math.cos(((realRotation2 + rectAngle) * Math.PI) / 180));
				bly = (int) (radius + 30 * Math.sin(((realRotation2 + rectAngle) * Math.PI) / 180));

				Path path = new Path();
				path.moveTo(tlx, tly);
				path.lineTo(trx, tdy);
				path.lineTo(brx, bry);
				path.lineTo(blx, bly);
				path.close();

				RectF r = new RectF();
				path.computeBounds(r, true);
				Region region = new Region();
				// Clipping to the path's bounds makes setPath cover exactly the quad's pixels.
				region.setPath(path, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));

				// The hit area is in the pointer bitmap's coordinates.
				if (!region.contains((int) (etx - x), (int) (ety - y))) {
					return false;
				}

				dragging = true;

				float r1 = angle(etx, ety);

				dr = r1 - rotation;

				oldRotation = rotation;

				// History is cleared so an earlier spin can't feed the release fling.
				oldOldVelocity = 0;
				oldVelocity = 0;
				velocity = 0;

				return true;
			
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// The fling uses the largest of the last three deltas only when they shrink in
				// order. With magnitudes 2, 5, 8 (newest first) it becomes 8; with 2, 5, 3 it
				// becomes 5; otherwise the newest stands. The newest delta's sign is kept.
				boolean p = velocity >= 0;

				velocity = Math.abs(velocity);
				oldVelocity = Math.abs(oldVelocity);
				oldOldVelocity = Math.abs(oldOldVelocity);

				if (velocity < oldVelocity && oldVelocity < oldOldVelocity) {
					velocity = oldOldVelocity;
				} else if (velocity < oldVelocity)
					velocity = oldVelocity;

				velocity = p ? velocity : -velocity;

				dragging = false;
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (dragging) {

				float nr = angle(etx, ety);
				// Rotation follows the finger's angle minus the grab offset.
				rotation = nr - dr;

				// 记录当前角度
				oldOldVelocity = oldVelocity;
				oldVelocity = velocity;
				// Degrees moved since the previous move event. Where the angle wraps between 180
				// and -180, the turn is taken the short way round.
				velocity = rotation - oldRotation;
				// Example: a move from 170 to -175 gives a raw -345, which becomes +15.
				if (velocity > 180) velocity -= 360;
				else if (velocity < -180) velocity += 360;
				oldRotation = rotation;

				System.out.println("速度:" + velocity);
				return true;
			}
			break;

		case MotionEvent.ACTION_CANCEL:

			// Cancel skips the release adjustment; velocity keeps the last move delta, so update()
			// goes on spinning with it.
			if (dragging) {
				dragging = false;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Degrees around (x + radius, y + radius) from atan2: 0 along +x, positive clockwise on screen
	 * because y grows downward, range -180 to 180.
	 */
	private float angle(float tx, float ty) {
		float cx = x + radius;
		float cy = y + radius;
		float dx = tx - cx;
		float dy = ty - cy;
		float r = (float) Math.atan2(dy, dx);
		return (float) (r * (180.0d / Math.PI));
	}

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
	 * Only draw(Canvas) uses the new bitmap; the GL texture loaded in the constructor is
	 * unchanged.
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
	 * Changes only the centre and reach used in touch handling; the bitmap and GL quad keep the
	 * size built in the constructor.
	 */
	public void setRadius(int radius) {
		this.radius = radius;
	}

	public float getAcceleration() {
		return acceleration;
	}

	/**
	 * Multiplies velocity on each update(); 1 keeps the speed, and values below 1 slow the spin.
	 */
	public void setFriction(float friction) {
		this.friction = friction;
	}

	public float getFriction() {
		return friction;
	}

	public void setAcceleration(float acceleration) {
		this.acceleration = acceleration;
	}

	public boolean isTouchable() {
		return touchable;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
}
