/*
 * Static helpers built on the global App.app: save and load a PNG of the roulette wheel in the
 * app's cache directory, copy bitmaps, read asset files, and read screen metrics.
 * saveRouletteWheelCache writes cache.png and sets the "cached" preference, and
 * readRouletteWheelCache reads that same path back. Until a save has produced the file, the read
 * returns null.
 */
package com.seltarel.app.makeachoice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.seltarel.app.makeachoice.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class Tools {

    /**
     * Returns null when cache.png does not exist, or when BitmapFactory cannot decode it.
     */
    public static Bitmap readRouletteWheelCache() {
        Bitmap bitmap = null;

        File f = new File(App.app.getCacheDir() + "/cache.png");

        if (f.exists()) {
            System.out.println("读取cache.png");
            bitmap = BitmapFactory.decodeFile(App.app.getCacheDir() + "/cache.png");
        }

        return bitmap;
    }

    public static Bitmap readBitmapFromFile(String path) {
        Bitmap bitmap = null;

        File f = new File(path);

        if (f.exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        }

        return bitmap;
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size with an identity matrix, so
     * the result is a separate bitmap in that config whatever the source's config was.
     */
    public static Bitmap copyBitmap(Bitmap b) {
        Bitmap newb = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        System.out.println("newb=" + newb);
        Canvas canvas = new Canvas(newb);
        System.out.println("canvas=" + canvas);
        canvas.drawBitmap(b, new Matrix(), new Paint());

        return newb;
    }


    /**
     * The "cached" flag is set only after the PNG has been written and the file exists; any
     * exception is printed and leaves the flag unchanged.
     */
    public static void saveRouletteWheelCache(Bitmap bitmap) {
        try {
            File file = new File(App.app.getCacheDir() + "/cache.png");
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            if (file.exists()) {
                SharedPreferencesHelper.saveBoolean("cached", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and decodes it as UTF-8; returns null if opening or
     * reading throws.
     */
    public static String readFromAssets(String fileName) {
        String text = null;

        try {
            InputStream is = App.app.getResources().getAssets().open(fileName);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            text = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Returns null when the asset cannot be opened; otherwise the caller owns the stream and must
     * close it.
     */
    public static InputStream openFromAssets(String fileName) {
        InputStream is = null;

        try {
            is = App.app.getResources().getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    public static int getScreenWidth() {
        return App.app.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return App.app.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.625 gives 15.75
     * + 0.5 = 16.25, returned as 16.
     */
    public static int dip2px(float dpValue) {
        float scale = App.app.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Euclidean distance; for (0,0) and (3,4) it returns 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;

        return (float) Math.sqrt(x * x + y * y);
    }
}
