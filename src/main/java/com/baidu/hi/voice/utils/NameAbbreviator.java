/*
 * Shortens a display name: English names keep their last four characters and Chinese names their
 * last two, shorter names stay whole, other names keep only their first character, and empty input
 * gives "".
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;

public class NameAbbreviator {
    public static String abbreviateName(String name) {
        String abbr = "";
        if (StringUtils2.isNotEmpty(name)) {
            if (StringUtils2.isEnglish(name)) {
                if (name.length() >= 4) {
                    abbr = name.substring(name.length() - 4);
                } else {
                    abbr = name;
                }
            } else if (StringUtils2.isChinese(name)) {
                if (name.length() >= 2) {
                    abbr = name.substring(name.length() - 2);
                } else {
                    abbr = name;
                }
            } else {
                // Names that are neither English nor Chinese, such as mixed scripts, keep only
                // their first character.
                abbr = name.substring(0, 1);
            }
        } else {
            abbr = "";
        }
        return abbr;
    }
}
