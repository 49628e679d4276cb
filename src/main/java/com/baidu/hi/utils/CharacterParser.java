package com.baidu.hi.utils;

import com.baidu.kx.util.UtilPinyin;

/** Chinese text to pinyin (lower case, no tones), for sorting and index letters. */
public final class CharacterParser {
    private static final CharacterParser INSTANCE = new CharacterParser();

    private CharacterParser() {
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String toPinyin(String text) {
        return UtilPinyin.toPinyin(text);
    }
}
