package com.baidu.hi.emoji;

import android.text.SpannableStringBuilder;

/**
 * Turns message text into what the chat shows. Emoji are Unicode characters (EmojiData), which
 * the system font draws, so no image spans are needed.
 */
public final class EmojiManager {
    private static final EmojiManager INSTANCE = new EmojiManager();

    private EmojiManager() {
    }

    public static EmojiManager getInstance() {
        return INSTANCE;
    }

    public CharSequence parseEmoji(CharSequence text) {
        return new SpannableStringBuilder(text == null ? "" : text);
    }

    public CharSequence format(String rawText) {
        return parseEmoji(rawText);
    }
}
