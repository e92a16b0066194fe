/*
 * Reports a bitmap's memory size in bytes and returns 0 for null. It picks a method by API level:
 * a width × height × bytes-per-pixel estimate, then getByteCount, then getAllocationByteCount,
 * which counts the whole allocated buffer.
 */
package com.mivolia.core;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapUtils {
    public static int getByteSize(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            // For example, a 100 by 50 ARGB_8888 bitmap gives 100 * 50 * 4 = 20000 bytes. Configs
            // not listed count as 1 byte per pixel, and a null config gives 0.
            return bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(bitmap.getConfig());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getAllocationByteCount();
        }
    }

    public static int getBytesPerPixel(Bitmap.Config config) {
        if (config == null) {
            return 0;
        }
        switch (config) {
            case RGB_565:
            case ARGB_4444:
                return 2;
            case ARGB_8888:
                return 4;
            case ALPHA_8:
            default:
                return 1;
        }
    }
}
