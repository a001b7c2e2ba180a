package cn.com.ixvorix.m3.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class DataUtils {

    /**
     * Bitmap 转 byte[]: the bitmap encoded as PNG.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
