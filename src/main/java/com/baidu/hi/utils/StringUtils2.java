/*
 * Tests strings against fixed patterns and hashes text into lowercase MD5 hex. The regexes are
 * compiled once into static fields and checked with matches(), so each test covers the whole
 * string, and an empty string fails every pattern. toFileName and md5(String) both end in
 * md5(byte[], boolean), which encodes the digest through the HEX table.
 */
package com.baidu.hi.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class StringUtils2 {
    private static final Pattern NUMERIC = Pattern.compile("\\d+");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]+");
    private static final Pattern ENGLISH = Pattern.compile("[A-Za-z\\s.'-]+");
    /**
     * An optional plus, one digit, then 2 to 19 digits, hyphens or spaces: "+1 555-0100" matches,
     * while "12" is too short.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9\\- ]{2,19}");
    private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{32}");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils2() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True when the text holds at least one non-whitespace character. */
    public static boolean isNotBlank(CharSequence s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Null, blank, or the text "null" (what String.valueOf gives for a null field). */
    public static boolean isNull(String s) {
        // isNotBlank already rejects null, so trim never sees null; "  NULL " trims to "NULL" and
        // counts as null.
        return !isNotBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean isNotNull(String s) {
        return !isNull(s);
    }

    public static boolean isNumeric(String s) {
        // Java's \d without the Unicode flag accepts only ASCII 0 to 9, so full-width digits fail.
        return s != null && NUMERIC.matcher(s).matches();
    }

    public static boolean isChinese(String s) {
        return s != null && CHINESE.matcher(s).matches();
    }

    public static boolean isEnglish(String s) {
        return s != null && ENGLISH.matcher(s).matches();
    }

    public static boolean isValidPhone(String s) {
        return s != null && PHONE.matcher(s.trim()).matches();
    }

    /** A face-to-face group code: digits only. */
    public static boolean isValidCode(String s) {
        return isNumeric(s);
    }

    public static boolean isMd5Valid(String s) {
        return s != null && MD5.matcher(s).matches();
    }

    /** A file name that stands for the given text (url, path...): its md5. */
    public static String toFileName(String s) {
        // A null input is hashed as the empty string, so a name comes back rather than null while
        // MD5 is available.
        return md5(s == null ? "" : s);
    }

    public static String md5(String s) {
        return s == null ? null : md5(s.getBytes(StandardCharsets.UTF_8), false);
    }

    public static String md5(byte[] data, boolean upperCase) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            char[] out = new char[d.length * 2];
            for (int i = 0; i < d.length; i++) {
                // The shift sign-extends negative bytes, and the mask keeps only the high nibble:
                // byte 0xA3 gives 'a' here and '3' on the next line. The 16 digest bytes give 32
                // characters, the length the MD5 pattern expects.
                out[i * 2] = HEX[(d[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[d[i] & 0xf];
            }
            String hex = new String(out);
            return upperCase ? hex.toUpperCase() : hex;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
