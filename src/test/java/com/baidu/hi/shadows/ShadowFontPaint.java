package com.baidu.hi.shadows;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy paint measures no font (its font metrics come back 0): here a line of text is
 * as high as a device's default font makes it at the paint's size, so text drawn into a bitmap (an @
 * mention in the input) has a height.
 */
@Implements(Paint.class)
public class ShadowFontPaint extends ShadowPaint {

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics metrics) {
        float size = getTextSize();
        if (metrics != null) {
            metrics.top = metrics.ascent = -0.93f * size;
            metrics.bottom = metrics.descent = 0.24f * size;
            metrics.leading = 0f;
        }
        return 1.17f * size;
    }
}
