package com.baidu.hi.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public final class LinkPatterns {
    /** Mail addresses and web addresses in message text. */
    public static final Pattern WEB_URL = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}|" + Patterns.WEB_URL.pattern());
    /** Web addresses only, for turning plain text into links. */
    public static final Pattern AUTOLINK_WEB_URL = Patterns.WEB_URL;

    private LinkPatterns() {
    }
}
