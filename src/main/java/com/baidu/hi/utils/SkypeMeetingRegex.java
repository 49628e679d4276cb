package com.baidu.hi.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Default patterns for reading a meeting invitation out of pasted text (the server may send
 * others); group 1 is the value.
 */
public final class SkypeMeetingRegex {
    public static final List<String> phoneNumRegexList = Arrays.asList(
            "(\\(?\\+?\\d{2,4}\\)?[- ]?\\d{3,4}[- ]?\\d{4,8})");
    public static final List<String> confIdRegexList = Arrays.asList(
            "(?i)(?:会议\\s*ID|conference\\s*id|conf\\s*id)\\s*[：:]\\s*([\\d ]+#?)");
    public static final List<String> urlRegexList = Arrays.asList(
            "(https?://[^\\s\"'<>]+)");

    private SkypeMeetingRegex() {
    }
}
