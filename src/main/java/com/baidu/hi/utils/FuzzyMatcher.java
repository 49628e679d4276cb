package com.baidu.hi.utils;

import java.util.Arrays;

/**
 * Search matching over code point arrays ended by 0. matched gets 2 at each matched position of the
 * text, 1 at the other positions of the text and 0 after its end.
 */
public final class FuzzyMatcher {
    private FuzzyMatcher() {
    }

    private static int length(int[] a) {
        int n = 0;
        while (n < a.length && a[n] != 0) {
            n++;
        }
        return n;
    }

    private static boolean same(int a, int b) {
        return Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    /**
     * 0 when the pattern is not found. The whole pattern in one piece scores 1000 and more (an
     * earlier, closer fit scores higher); its characters in order but apart score 1 to 100.
     */
    public static int match(int[] text, int[] pattern, byte[] matched) {
        Arrays.fill(matched, (byte) 0);
        int tl = length(text);
        int pl = length(pattern);
        if (tl == 0 || pl == 0 || pl > tl) {
            return 0;
        }
        for (int i = 0; i < tl && i < matched.length; i++) {
            matched[i] = 1;
        }
        for (int at = 0; at + pl <= tl; at++) {
            int k = 0;
            while (k < pl && same(text[at + k], pattern[k])) {
                k++;
            }
            if (k == pl) {
                for (int i = at; i < at + pl && i < matched.length; i++) {
                    matched[i] = 2;
                }
                return 1000 + Math.max(0, 500 - at * 10 - (tl - pl));
            }
        }
        int j = 0;
        int first = -1;
        int last = -1;
        for (int i = 0; i < tl && j < pl; i++) {
            if (same(text[i], pattern[j])) {
                if (i < matched.length) {
                    matched[i] = 2;
                }
                first = first < 0 ? i : first;
                last = i;
                j++;
            }
        }
        if (j < pl) {
            for (int i = 0; i < tl && i < matched.length; i++) {
                matched[i] = 1;
            }
            return 0;
        }
        return Math.max(1, 100 - (last - first + 1 - pl) - first);
    }
}
