package com.baidu.hi.utils;

import android.app.Activity;
import android.content.Context;

import com.baidu.hi.BaseBridgeActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat text size chosen by the user: an sp offset added to the base size, one of sizeOffsets. */
public final class FontSizeManager {
    public interface FontSizeListener {
        void onFontChange(float scale);
    }

    /** Offsets (sp) of the six marks of the size slider, smallest first; index 1 is the default. */
    public static final float[] sizeOffsets = {-2f, 0f, 2f, 4f, 6f, 8f};

    private static final String PREFS = "font_size";
    private static final String KEY_OFFSET = "offset";
    private static final FontSizeManager INSTANCE = new FontSizeManager();

    private final List<FontSizeListener> listeners = new CopyOnWriteArrayList<>();

    private FontSizeManager() {
    }

    public static FontSizeManager getInstance() {
        return INSTANCE;
    }

    public static float getFontScale(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_OFFSET, sizeOffsets[1]);
    }

    public static int getFontSizeIndex(Context context) {
        float offset = getFontScale(context);
        for (int i = 0; i < sizeOffsets.length; i++) {
            if (sizeOffsets[i] == offset) {
                return i;
            }
        }
        return 1;
    }

    public void setFontSize(Context context, float offset) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putFloat(KEY_OFFSET, offset).apply();
        for (FontSizeListener l : listeners) {
            l.onFontChange(offset);
        }
    }

    public void registerListener(FontSizeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(FontSizeListener listener) {
        listeners.remove(listener);
    }

    /** The sample bubbles of the size screen take no long-press menu. */
    public boolean isMenuDisabled() {
        Activity top = BaseBridgeActivity.getTopActivity();
        return top != null && "FontSizeActivity".equals(top.getClass().getSimpleName());
    }
}
