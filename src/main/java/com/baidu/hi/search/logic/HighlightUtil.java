/*
 * Turns search answers into display data. parseHighlight walks a string from left to right,
 * copying the plain text and turning each em pair into a ForegroundColorSpan in COLOR over the
 * inner text, with the marks removed. toStaffResults filters staff hits down to those with a
 * positive uid, and toGroupResults copies the keys of each group JSON object into a
 * SearchGroupTopicResult. All three methods are static, return new objects, and return an empty
 * result rather than null for null input.
 */
package com.baidu.hi.search.logic;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.entity.SearchGroupTopicResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The search service marks the matched parts of its texts with &lt;em&gt;...&lt;/em&gt;: these
 * become coloured spans; and the answer items become result objects.
 */
public final class HighlightUtil {

    private static final String START = "<em>";
    private static final String END = "</em>";
    private static final int COLOR = Color.parseColor("#007aff");

    private HighlightUtil() {
    }

    /** The text without marks, the marked parts coloured; empty for null. */
    public static SpannableStringBuilder parseHighlight(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (text == null) {
            return builder;
        }
        int from = 0;
        // Each pass handles one marked pair, and from is where the unread text begins. Example:
        // for a<em>b</em>c the pass appends a, appends b with a span over 1 to 2, and sets from to
        // 11; the next pass finds no opening mark and appends c, giving abc.
        while (true) {
            int start = text.indexOf(START, from);
            // An opening mark with no closing mark after it counts as plain text: the rest of the
            // string, marks included, is appended unchanged, and so is a stray closing mark.
            int end = start < 0 ? -1 : text.indexOf(END, start + START.length());
            if (end < 0) {
                builder.append(text.substring(from));
                return builder;
            }
            builder.append(text, from, start);
            int spanStart = builder.length();
            builder.append(text, start + START.length(), end);
            // SPAN_EXCLUSIVE_EXCLUSIVE leaves text inserted later at either edge uncoloured; an
            // empty em pair adds a zero-length span.
            builder.setSpan(new ForegroundColorSpan(COLOR), spanStart, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = end + END.length();
        }
    }

    /** The colleagues with a user id (items without one cannot be shown). */
    public static List<ContactEntity> toStaffResults(List<ContactEntity> items) {
        List<ContactEntity> results = new ArrayList<>();
        if (items != null) {
            for (ContactEntity item : items) {
                // Null items and items with a uid of 0 or below are dropped; the rest keep their
                // order.
                if (item != null && item.getUid() > 0) {
                    results.add(item);
                }
            }
        }
        return results;
    }

    public static List<SearchGroupTopicResult> toGroupResults(List<JSONObject> items) {
        List<SearchGroupTopicResult> results = new ArrayList<>();
        if (items == null) {
            return results;
        }
        for (JSONObject item : items) {
            SearchGroupTopicResult result = new SearchGroupTopicResult();
            // Missing numeric keys become 0 through getLongValue and getIntValue, and missing text
            // keys become null; member_num is read as a string.
            result.setGid(item.getLongValue("gid"));
            result.setAlias(item.getString("alias"));
            result.setName(item.getString("name"));
            result.setPicUrl(item.getString("pic_url"));
            result.setTag(item.getString("tag"));
            result.setMemberNum(item.getString("member_num"));
            result.setType(item.getIntValue("type"));
            result.setLocation(item.getString("location"));
            result.setMatchLevel(item.getIntValue("match_level"));
            results.add(result);
        }
        return results;
    }
}
