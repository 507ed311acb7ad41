/*
 * Draws a toggle button shaped like a rounded bar with a tab below it, placed on the lower-left of
 * a circle of the given radius, and handles touches on it. The constructor builds the drawn
 * outline and a separate hit outline. It renders the outline into a square bitmap and uploads that
 * bitmap as a GL texture, which draw(float[]) shows on a textured quad. A release inside the hit
 * outline flips the checked state, recolours the paint and sets needUpdateTexture. The next
 * draw(float[]) then redraws the bitmap and re-uploads it into the same texture.
 */
package com.seltarel.app.makeachoice.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.utils.GLHelper;
import com.seltarel.app.makeachoice.utils.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Trigger 类用于在屏幕中绘制开关按钮。
 */
public class Trigger {
	static final String TAG = "Trigger";
	/** 触发状态改变事件 */
	public interface OnCheckedChangeListener {
		/**
		 * Receives the state after it has flipped; onTouchEvent calls it only on a release inside
		 * hitRegion.
		 */
		public void onCheckedChanged(boolean checked);
	}
	/** 用来绘制触发按钮的Paint */
	private Paint paint;
	/** 控件在视图中的所在区域 */
	private Region region;
	/** 三角形的外框 */
	private Path path;
	/** 触发位置 */
	private Region hitRegion;
	/** 三角形外框的边距 */
	private Path hitPath;
	/** 触发按钮的位图 */
	private Bitmap triggerBitmap;
	/** 开关状态改变事件处理器 */
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		// A no-op default, so onTouchEvent can call the listener before one has been set.
		@Override
		public void onCheckedChanged(boolean checked) {
		}
	};
	/** 旋转角度 */
	private float rotation;
	/** 控件在视图中的位置 */
	private int x, y;
	/** 默认颜色 */
	private int defaultColor = Color.parseColor("#25abd9");
	/** 按下的颜色 */
	private int downColor = Color.WHITE;
	/** 选择中的颜色 */
	private int checkedColor = Color.RED;
	/** 此开关是否已经选中 */
	private boolean checked = false;
	/** 开关是否被触碰 */
	private boolean inTouch = false;
	/** 绘制到视图上的半径 */
	private int radius;
	
	/** 对应OpenGL中的纹理 */
	private int[] textures = null;
	 /*
     * Our matricies
     */	
    private int mMVPMatrixHandle;
	/*
	 * Geometric variables
	 */
	private float quadVertex[] = {
	// X,    Y,    Z,   U,   V
			-1,    1, 0.0f, 0.0f, 1.0f,
			-1,   -1, 0.0f, 0.0f, 0.0f,
			 1,   -1, 0.0f, 1.0f, 0.0f,
			 1,    1, 0.0f, 1.0f, 1.0f,
	};
	/**
	 * Two triangles, 0-1-2 and 2-3-0, that together cover the quad from -1 to 1 on both axes.
	 */
	private short quadIndex[] = new short[]{ 0, 1, 2, 2, 3, 0 };
	/**
	 * Interleaved X,Y,Z,U,V floats; draw moves its position to 0 for positions and to 3 for
	 * texture coordinates.
	 */
	private FloatBuffer vertex;
	private ShortBuffer index;
	/*
	 * Shader
	 */
	private String vertexSource =
		    "attribute vec4 vPosition;" +
		    "uniform mat4 uMVPMatrix;" +
		    "attribute vec2 a_texCoord;" +
		    "varying vec2 v_texCoord;" +
		    " void main(){" +
		    "     gl_Position = uMVPMatrix*vPosition;" +
		    "    v_texCoord  = a_texCoord;" +
		    " }";

	  /**
	   * The sampler reads from the texture unit that draw sets on uniformTexture, which is unit 0.
	   */
	  private String fragmentSource =
		    "precision lowp float;" +
		    "varying vec2 v_texCoord;" +
		    "uniform sampler2D u_samplerTexture;" +
		    "void main(){" +
		    "  gl_FragColor = texture2D(u_samplerTexture, v_texCoord);" +
		    "}";
	/**
	 * Program and locations are looked up once in the constructor; the MVP location is looked up
	 * again on each draw.
	 */
	int program;
	int attribPosition;
	int attribTexCoord;
	int uniformTexture;
	/** 是否需要更新纹理 */
	private boolean needUpdateTexture = false;

	/**
	 * Builds the drawn outline (path, sized through Tools.dip2px) and a larger hit outline (hitPath,
	 * in raw pixels), then the bitmap and GL texture. It issues GLES20 calls, so it must run on a
	 * thread with a current GL context.
	 */
	public Trigger(int radius) {
		// Sets the bitmap side to radius * 2 and the anchor point of the outline below.
		this.radius = radius;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(defaultColor);
		paint.setStyle(Paint.Style.FILL);

		path = new Path();// 三角形的外框
		// Outline sizes scale through dip2px; the bar is width by height, and the tab reaches down
		// to height * 2.
		int corner = Tools.dip2px(4);
		int width = Tools.dip2px(36);
		int height = Tools.dip2px(14);
		path.moveTo(0, corner);
		// 左上角
		path.arcTo(new RectF(0, 0, corner * 2, corner * 2), 180, 90);
		// 右上角
		path.lineTo(width - corner, 0);
		path.arcTo(new RectF(width - corner * 2, 0, width, corner * 2), 270, 90);
		// 右下角
		path.lineTo(width, height - corner);
		path.arcTo(new RectF(width - corner * 2, height - corner * 2, width, height), 0, 90);
		// 中间三角形
		path.lineTo(width - App.strokeWidth, height);// right
		// The tab is inset by App.strokeWidth on each side and hangs one more height below the
		// bar.
		path.lineTo(width - App.strokeWidth, height * 2);// bottom
		path.lineTo(App.strokeWidth, height * 2);
		path.lineTo(App.strokeWidth, height);
		// 左下角
		path.lineTo(corner, height);// left
		path.arcTo(new RectF(0, height - corner * 2, corner * 2, height), 90, 90);

		path.close();

		// 仅用于变换路径的局部位置和角度, 不修改字段
		int x = (int) (radius * Math.cos(135d / 180 * Math.PI) + radius);
		int y = (int) (radius * Math.sin(135d / 180 * Math.PI) + radius);
		x -= Tools.dip2px(14);
		y += Tools.dip2px(14);
		float rotation = 230;// 旋转角度

		// Rotation comes first, about the path's own origin at the bar's top-left corner, and
		// translation to (x, y) follows.
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		matrix.postTranslate(x, y);
		path.transform(matrix);

		RectF rectF = new RectF();
		path.computeBounds(rectF, true);
		// The filled area of the transformed outline, clipped to its bounds; onTouchEvent does not
		// test against it.
		region = new Region();
		region.setPath(path, new Region(
						(int) rectF.left, 
						(int) rectF.top, 
						(int) rectF.right, 
						(int) rectF.bottom));

		// ------------------------------------------------------------------------

		hitPath = new Path();// 三角形的外框+边距
		// Raw pixel sizes: a 100 by 50 bar with a tab inset by corner * 2 = 10 on each side,
		// reaching down to y = 100.
		corner = 5;
		width = 100;
		height = 50;
		hitPath.moveTo(0, corner);
		// 左上角
		hitPath.arcTo(new RectF(0, 0, corner * 2, corner * 2), 180, 90);
		// 右上角
		hitPath.lineTo(width - corner, 0);
		hitPath.arcTo(new RectF(width - corner * 2, 0, width, corner * 2), 270, 90);
		// 右下角
		hitPath.lineTo(width, height - corner);
		hitPath.arcTo(new RectF(width - corner * 2, height - corner * 2, width, height), 0, 90);
		// 下方
		hitPath.lineTo(width - corner * 2, height);// right
		hitPath.lineTo(width - corner * 2, height * 2);// bottom
		hitPath.lineTo(corner * 2, height * 2);
		hitPath.lineTo(corner * 2, height);
		// 左下角
		hitPath.lineTo(corner, height);// left
		hitPath.arcTo(new RectF(0, height - corner * 2, corner * 2, height), 90, 90);

		hitPath.close();

		Matrix matrix2 = new Matrix();
		matrix2.postRotate(rotation);
		// Same 230-degree rotation, but anchored corner * 7 = 35 px further left and 35 px further
		// down than the drawn outline.
		matrix2.postTranslate(x - corner * 7, y + corner * 7);
		hitPath.transform(matrix2);

		RectF rectF2 = new RectF();
		hitPath.computeBounds(rectF2, true);
		hitRegion = new Region();
		hitRegion.setPath(hitPath, new Region(
						(int) rectF2.left, 
						(int) rectF2.top, 
						(int) rectF2.right, 
						(int) rectF2.bottom));

		// The outline coordinates come from radius, so they fall inside this radius*2 square
		// bitmap.
		triggerBitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
		renderTriggerBitmap();
		
        /*
         * Our vertex buffer.
         */
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(quadVertex.length * 4);
        // GL reads the direct buffer in native byte order, so the order must be set before the
        // floats are written.
        byteBuf.order(ByteOrder.nativeOrder());
        vertex = byteBuf.asFloatBuffer();
        vertex.put(quadVertex);
        vertex.position(0);
 
        /*
         * Our index buffer.
         */
        ByteBuffer indexByteBuf = ByteBuffer.allocateDirect(quadIndex.length * 2);
        indexByteBuf.order(ByteOrder.nativeOrder());
        index = indexByteBuf.asShortBuffer();
        index.put(quadIndex);
        index.position(0); 
       
        /*
         * Create the shader program and texture.
         */
        program = GLHelper.loadProgram(vertexSource, fragmentSource);
	    attribPosition = GLES20.glGetAttribLocation(program, "vPosition");
	    attribTexCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
		uniformTexture = GLES20.glGetUniformLocation(program, "u_samplerTexture");
 		
		// The texture is created from the first rendering. Later changes reuse textures[0] through
		// texSubImage2D, so the bitmap size must not change.
		textures = GLHelper.loadTexture(triggerBitmap);
        
	}

	public boolean isChecked() {
		return checked;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	/**
	 * Clears the whole bitmap, then fills the outline with the paint's current colour. Between
	 * calls, only that colour changes.
	 */
	private void renderTriggerBitmap() {
		System.out.println("?renderTriggerBitmap");
		Canvas canvas = new Canvas(triggerBitmap);
		Paint tran = new Paint();
		tran.setColor(Color.TRANSPARENT);
		tran.setStyle(Paint.Style.FILL);
		// CLEAR wipes the previous state's colours, the anti-aliased edges too.
		tran.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// A 180-degree turn about the centre maps the full-bitmap clear rectangle onto itself, so
		// it still clears everything, while the path is drawn rotated.
		canvas.rotate(180, radius, radius);
		canvas.drawRect(new RectF(0, 0, radius * 2, radius * 2), tran);
		canvas.drawPath(path, paint);
	}

	/**
	 * Only hitRegion is hit-tested, never region. A press must start inside it, and a toggle happens
	 * only if the release is inside too. Release outside or cancel just restores the colour.
	 * Returns true only for events it consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Compared with hitRegion after truncation to int pixels.
		float ex = event.getX();
		float ey = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside returns false, leaving the event to other handlers.
			if (hitRegion.contains((int) ex, (int) ey)) {
				inTouch = true;
				paint.setColor(downColor);
				needUpdateTexture = true;
				System.out.println("down 更新...");
				return true;
			}
			break;
		// Moves are ignored; only the press point and the release point count.
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// inTouch makes sure a release only counts after a press that began inside hitRegion.
			if (inTouch) {
				inTouch = false;
				if (hitRegion.contains((int) ex, (int) ey)) {
					checked = !checked;
					// Called unguarded, so setOnCheckedChangeListener must never be given null.
					onCheckedChangeListener.onCheckedChanged(checked);
				}
				// Colour follows the new state: checkedColor when checked, defaultColor otherwise.
				paint.setColor(checked ? checkedColor : defaultColor);
				// Defers the bitmap and texture refresh to the next draw(float[]).
				needUpdateTexture = true;
				System.out.println("up 更新...");
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (inTouch) {
				inTouch = false;
				paint.setColor(checked ? checkedColor : defaultColor);
				needUpdateTexture = true;
				System.out.println("cancel 更新...");
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Empty; both updateAndDraw methods call it before drawing.
	 */
	public void update() {

	}

	/**
	 * Binds the program and texture, re-uploads the bitmap if a touch changed it, and points both
	 * attributes into the shared buffer. It then sets the MVP uniform and draws six indices.
	 */
	public void draw(float[] mvpMatrix) {
		GLES20.glUseProgram(program);
	    GLES20.glEnableVertexAttribArray(attribPosition);
	    GLES20.glEnableVertexAttribArray(attribTexCoord);

		// 设置纹理
		GLES20.glUniform1i(uniformTexture, 0);// glUniform1i会把纹理的索引传递给GLSL
		// Binding comes first so that texSubImage2D writes into textures[0].
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		if (needUpdateTexture) {
			System.out.println(">执行更新");
			renderTriggerBitmap();
			// 更新已有的纹理
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, triggerBitmap);
			needUpdateTexture = false;
		}
		// 传递顶点
		vertex.position(0);
	    GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 4*5, vertex);

		// 传递纹理坐标
		vertex.position(3);
	    // Stride 4*5 = 20 bytes is one vertex of five floats; starting at float 3 picks U,V.
	    GLES20.glVertexAttribPointer(attribTexCoord, 2, GLES20.GL_FLOAT, false, 4*5, vertex);

        // Get handle to the basic shader's mvp matrix.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        GLHelper.checkGlError("glGetUniformLocation");
        
        // Apply the view projection transform.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLHelper.checkGlError("glUniformMatrix4fv");

		// 绘制
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, quadIndex.length, GLES20.GL_UNSIGNED_SHORT, index);
		GLES20.glDisableVertexAttribArray(attribPosition);
	    GLES20.glDisableVertexAttribArray(attribTexCoord);
	}

	/**
	 * Uses the x, y and rotation fields, which stay 0 until the setters run. They apply on top of
	 * the transform already baked into path, and rotation turns about (x, y).
	 */
	public void draw(Canvas canvas) {
		canvas.save();
		// --------------------------------------------
		canvas.translate(x, y);
		canvas.rotate(rotation);
		canvas.drawPath(path, paint);

		// --------------------------------------------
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

	public float getRotation() {
		return rotation;
	}

	/**
	 * Degrees; only draw(Canvas) reads it.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public int getX() {
		return x;
	}

	/**
	 * Like y and rotation, affects only draw(Canvas), not the touch hit test.
	 */
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

}
