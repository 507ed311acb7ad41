/*
 * Static OpenGL ES 2.0 helpers that must run on a thread with a current GL context. loadProgram
 * compiles a vertex shader and a fragment shader through loadShader, attaches both and links them.
 * loadTexture uploads a Bitmap as a 2D texture, and checkGlError turns a pending GL error into an
 * exception. Every failure throws a RuntimeException carrying the GL info log or error code, so a
 * shader or upload problem stops the caller instead of leaving it drawing nothing.
 */
package com.seltarel.app.makeachoice.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * OpenGL ES 2.0 的着色器程序和纹理
 */
public class GLHelper {
    static final String TAG = "GLHelper";

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The link status catches problems that show only when the two shaders are combined.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("着色器程序链接失败: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE, so compile errors surface here, before linking.
        if (status[0] == 0) {
            throw new RuntimeException("着色器编译失败: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * 用 bitmap 创建纹理, 返回纹理名称
     */
    public static int[] loadTexture(Bitmap bitmap) {
        // The one-element array itself is returned, and the caller reads textures[0]. Nothing here
        // deletes the texture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Linear filtering without mipmaps, plus clamping at the edges. Under ES 2.0 this is what
        // lets a bitmap whose sides are not powers of two be sampled.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads at mip level 0 in the bitmap's own format. The texture stays bound to
        // GL_TEXTURE_2D afterwards.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("loadTexture");
        return textures;
    }

    public static void checkGlError(String op) {
        // glGetError returns one pending error and clears it, so this reports an error from any
        // call since the last check, not only from op.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
