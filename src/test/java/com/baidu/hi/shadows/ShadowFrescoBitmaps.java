package com.baidu.hi.shadows;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco copies a bitmap into another of its size and config with its native library (a
 * postprocessor's first step, e.g. the name drawn on a contact's head), which this host lacks: here
 * the pixels are copied in Java.
 */
@Implements(Bitmaps.class)
public class ShadowFrescoBitmaps {

    @Implementation
    protected static void copyBitmap(Bitmap dest, Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
