package com.baidu.hi.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Robolectric's legacy bitmap factory ignores {@code inBitmap}: a device decodes into the bitmap it is
 * handed, and Fresco's decoder (which always hands one from its pool) refuses any other. Here the
 * decoded picture's size and pixels go into that bitmap.
 */
@Implements(BitmapFactory.class)
public class ShadowReusingBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap reuse = opts == null ? null : opts.inBitmap;
        Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        if (reuse == null || decoded == null) {
            return decoded;
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        reuse.reconfigure(w, h, decoded.getConfig());
        reuse.setPixels(pixels, 0, w, 0, 0, w, h);
        return reuse;
    }
}
