/*
 * Lazily built singleton that reads the application's DisplayMetrics once and derives fixed image
 * size settings from them. densityDpi is bucketed into five levels, each fixing a thumbnail size
 * and a maximum dimension, and four further sizes are computed from the thumbnail size. JPEG
 * quality is 75 at every level. All fields are final, so later changes to the display are not
 * reflected.
 */
package com.baidu.hi.utils;

import android.util.DisplayMetrics;

import com.baidu.hi.HiApplication;

public class ScreenMetrics {
    private final float screenDensity;
    private final int screenWidth;
    private final int screenHeight;
    private final int densityLevel;
    private final int thumbSize;
    private final int jpegQuality;
    private final int maxDimension;
    private final int largeSize;
    private final int smallSize;
    private final int mediumSize;
    private final int tinySize;

    private static ScreenMetrics instance;

    private ScreenMetrics() {
        DisplayMetrics dm = HiApplication.context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        float density = dm.densityDpi;
        screenDensity = dm.density;

        // Thresholds are strict: exactly 480 dpi falls to level 3 with thumbSize 340 and
        // maxDimension 1920, and 160 dpi or less gives level 0.
        if (density > 480) {
            densityLevel = 4;
            thumbSize = 450;
            jpegQuality = 75;
            maxDimension = 2560;
        } else if (density > 320) {
            densityLevel = 3;
            thumbSize = 340;
            jpegQuality = 75;
            maxDimension = 1920;
        } else if (density > 240) {
            densityLevel = 2;
            thumbSize = 230;
            jpegQuality = 75;
            maxDimension = 1280;
        } else if (density > 160) {
            densityLevel = 1;
            thumbSize = 180;
            jpegQuality = 75;
            maxDimension = 800;
        } else {
            densityLevel = 0;
            thumbSize = 180;
            jpegQuality = 75;
            maxDimension = 480;
        }
        // For thumbSize 340: large is 442, small 147, medium 680 and tiny 56, each cut down to an
        // int.
        largeSize = (int) (thumbSize * 1.3);
        smallSize = largeSize / 3;
        mediumSize = thumbSize * 2;
        tinySize = mediumSize / 12;
    }

    /**
     * HiApplication.context must be set before the first call, since the constructor reads
     * resources from it.
     */
    public static synchronized ScreenMetrics getInstance() {
        if (instance == null) {
            instance = new ScreenMetrics();
        }
        return instance;
    }


    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getDensityLevel() {
        return densityLevel;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public int getLargeSize() {
        return largeSize;
    }

    public int getMediumSize() {
        return mediumSize;
    }

    public int getSmallSize() {
        return smallSize;
    }

    public int getTinySize() {
        return tinySize;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public int getMaxDimension() {
        return maxDimension;
    }

    public float getScreenDensity() {
        return screenDensity;
    }
}
