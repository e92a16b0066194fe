/*
 * Returns a new long array with the same contents, or null for null input. Below Gingerbread it
 * copies element by element, because Arrays.copyOf exists only from that API level.
 */
package com.mivolia.core;

import android.os.Build;

import java.util.Arrays;

public class ArrayUtils {
    public static long[] copyLongArray(long[] array) {
        if (array == null) {
            return null;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            long[] copyArray = new long[array.length];
            for (int i = 0 ; i < copyArray.length ; i++) {
                copyArray[i] = array[i];
            }
            return copyArray;
        } else {
            return Arrays.copyOf(array, array.length);
        }
    }
}
