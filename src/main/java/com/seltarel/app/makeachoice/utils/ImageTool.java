/*
 * Reads image files into Bitmaps scaled to a target width, and converts Bitmaps to and from Base64
 * JPEG text.
 */
package com.seltarel.app.makeachoice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片读取和 Base64 编码, 卡片的图片以 Base64 字符串存入数据库
 */
public class ImageTool {

    /**
     * 读取图片文件并缩放到 width 宽, 高度按比例
     */
    public static Bitmap readBitmap(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // 先按 2 的倍数缩小读取, 节省内存
        int sample = 1;
        // Picks the largest power of two that still leaves at least width pixels. A 4000 px photo
        // with width 1080 gets sample 2, because 4000 / 4 = 1000 is below 1080; the exact scale
        // follows.
        while (options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Keeps the aspect ratio with integer math and a floor of 1: a 2000x1500 decode scaled to
        // width 1080 gets 1500 * 1080 / 2000 = 810.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the same object when the size already matches, so the
        // source is recycled only when it is a separate bitmap.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; any alpha channel is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // DEFAULT wraps lines every 76 characters; decodeBase64 reads with the same flag.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
