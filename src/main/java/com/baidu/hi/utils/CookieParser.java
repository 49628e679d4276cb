/*
 * Splits a cookie header such as "A=1; B=2" on ';' into a map of trimmed names to trimmed values.
 */
package com.baidu.hi.utils;

import java.util.HashMap;

public final class CookieParser {
    private CookieParser() {
    }

    /** "A=1; B=2" as a map; a part without "=" is skipped. */
    public static HashMap<String, String> parse(String cookie) {
        HashMap<String, String> map = new HashMap<>();
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                // eq > 0 skips a part with an empty name such as "=x"; splitting at the first '='
                // keeps "a=b=c" as a -> "b=c", and a repeated name keeps its last value.
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }
}
