/*
 * Converts chat mention markup to readable text and back. buildAtSpans and buildAtText replace
 * each "@[digits]" token with "@name" carrying an AtSpan, and toRawText turns those spans back
 * into "@[id]". getAtUids, getAtUserIds and hasAtAll read the mentioned ids from spans or raw
 * text. renderMentions handles three token forms and marks names with AtStyleSpan, and
 * parseAtRanges reads where those spans land. For message types 2 and 6, an id equal to toId
 * stands for "all members". Names come from ContactManager3.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.AtSpan;
import com.baidu.hi.utils.AtStyleSpan;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.MessageTextUtils;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * at 相关工具类
 */
public class AtTextUtils {
    /**
     * Font for the name bitmaps drawn by createAtBitmap, shared by every call.
     */
    private static final Typeface songTypeface = Typeface.create("宋体", Typeface.NORMAL);
    //自己被@的颜色
    private static final int selfAtColor = Color.parseColor("#5CCA6E");
    //其他人被@的颜色
    private static final int otherAtColor = Color.parseColor("#2F86F2");
    //匹配@[imid]格式
    private static final Pattern pattern = Pattern.compile("(@\\[(\\d+)\\])");
    /**
     * Three alternatives fill groups 1 to 3, which renderMentions switches on: {@:"digits|name"},
     * {@:"all"} and @[digits]. The lazy .*? ends group 1 at the first closing quote and brace, so
     * {@:"12|Bob"} {@:"all"} matches twice, not once.
     */
    public static final Pattern mentionPattern = Pattern.compile("(\\{@:\"[0-9]*\\|.*?\"\\})|(\\{@:\"all\"\\})|(@\\[\\d+\\])");

    /**
     * Function:获取群内群成员@前缀.
     */
    public synchronized static CharSequence getGroupAtPrefix(Context context) {
        return context.getText(R.string.group_at_prefix);
    }


    /**
     * Function:获取已读回执消息前缀.
     */
    public synchronized static CharSequence getReceiptMsgPrefix(Context context) {
        return context.getText(R.string.receipt_msg_prefix);
    }

    /**
     * 创建高亮生成图片
     */
    private static Bitmap createAtBitmap(String atName, int textSize, int color) {
        atName = ClipboardUtil.ellipsize(atName, 8);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(songTypeface);
        paint.setAntiAlias(true);//抗锯齿
        paint.setFilterBitmap(true);//对位图进行滤波处理
        paint.setTextSize(textSize);
        // The bitmap is sized from the shortened text, so it fits exactly what is drawn; the name
        // always starts with "@", so the measured width is above zero, as createBitmap requires.
        int bitmapWidth = (int) paint.measureText(atName);
        int bitmapHeight = (int) getTextHeight(paint);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // drawText takes the baseline as y; getTextBaseline puts the ascent's top at y = 0, so the
        // glyphs fill the bitmap from its top edge.
        canvas.drawText(atName, 0, getTextBaseline(paint), paint);
        return bitmap;
    }

    /**
     * Return the height in pixels required to draw text with the specified paint.
     */
    private static float getTextHeight(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so subtracting it adds its size: ascent -15 and descent 4 give a
        // height of 19.
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * Return the baseline y coordinate in pixels from the top of a given rect
     * <p/>
     * total text height =  baseline position + descent
     */
    private static float getTextBaseline(Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // With leading 0 and ascent -15 the baseline is 15; adding descent 4 gives 19, the same as
        // getTextHeight, so no glyph is clipped.
        return fontMetrics.leading - fontMetrics.ascent;
    }

    /**
     * Function:构建At高亮区域
     */
    public static SpannableStringBuilder buildAtSpans(Context context, CharSequence msg, int msgType, long toId) {
        // Null in gives null out; a non-null message always gives a builder, even with no tokens.
        if (null == msg) {
            return null;
        }
        SpannableStringBuilder richMsg = new SpannableStringBuilder();
        // Group 2 of pattern holds the digits between "@[" and "]".
        Matcher matcher = matchAtPattern(msg); //获取匹配对象
        int offset = 0;
        long atUid = 0;
        String atNickName = "";
        // One pixel size, 16dp, is used for every bitmap in this message.
        int textSize = ToastUtil.dip2px(16.0F);
        while (matcher.find()) { //查找所有符合规则的格式
            try {
                // Digits too long for a long throw here. offset is not advanced, so the raw token
                // is later copied with the next stretch of plain text.
                atUid = Long.parseLong(matcher.group(2));
            } catch (NumberFormatException e) {
                continue;
            }
            // For types 2 and 6, an id equal to toId shows the all-members label instead of a
            // contact's name.
            if (isAtAll(msgType, toId, atUid)) {
                atNickName = context.getString(R.string.group_at_all_member);
            } else {
                atNickName = getAtNickName(msgType, toId, atUid);
            }
            //如果@对象不存在昵称，则不处理 
            if (!StringUtils2.isNotNull(atNickName)) {
                continue;
            }
            atNickName = "@" + atNickName;

            SpannableString atSpan = new SpannableString(atNickName);
            // The span keeps the uid, so toRawText can restore the token and getAtUids can collect
            // it.
            AtSpan span = new AtSpan(context, createAtBitmap(atNickName, textSize, otherAtColor), atNickName, atUid);
            atSpan.setSpan(span, 0, atNickName.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Copies the text between the previous token and this one, then the span. For "hi
            // @[12] x" where 12 is Bob, the output is "hi " + "@Bob" + " x".
            richMsg.append(msg.subSequence(offset, matcher.start()));
            richMsg.append(atSpan);
            offset = matcher.end();
        }
        // Adds the text after the last replaced token; with no tokens this copies the whole
        // message.
        richMsg.append(msg.subSequence(offset, msg.length()));

        // 部分厂商系统下在末尾追加零宽空格
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                || Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
            // Only non-empty results get the zero-width space, so an empty message stays empty.
            if (!TextUtils.isEmpty(richMsg)) {
                richMsg.append("\u200B");
            }
        }

        return richMsg;
    }

    /**
     * Function:构建At前缀区域
     *
     * @param text    msg text
     */
    public static SpannableStringBuilder buildAtText(Context context, CharSequence text, int msgType, long toId) {
        // Uses the same token loop as buildAtSpans, without the zero-width space. The text size is
        // worked out again for each token.
        if (null == text) {
            return null;
        }
        SpannableStringBuilder commentSpans = new SpannableStringBuilder();
        Matcher matcher = matchAtPattern(text); //获取匹配对象
        int offset = 0;
        long atUid = 0;
        String atNickName = "";

        while (matcher.find()) { //查找所有符合规则的格式
            try {
                atUid = Long.parseLong(matcher.group(2));
            } catch (NumberFormatException e) {
                continue;
            }
            if (isAtAll(msgType, toId, atUid)) {
                atNickName = context.getString(R.string.group_at_all_member);
            } else {
                atNickName = getAtNickName(msgType, toId, atUid);
            }
            //如果@对象不存在昵称，则不处理 
            if (!StringUtils2.isNotNull(atNickName)) {
                continue;
            }
            atNickName = "@" + atNickName;

            // "@name" in place of each resolvable token; its AtSpan keeps the id, which toRawText sends.
            SpannableString atSpan = new SpannableString(atNickName);
            atSpan.setSpan(new AtSpan(context, createAtBitmap(atNickName, ToastUtil.dip2px(16.0F), otherAtColor),
                    atNickName, atUid), 0, atNickName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The plain text before the token is appended before its span, so the original order
            // is kept.
            commentSpans.append(text.subSequence(offset, matcher.start())).append(atSpan);
            offset = matcher.end();
        }
        // Adds the rest of the text after the last token.
        commentSpans.append(text.subSequence(offset, text.length()));
        return commentSpans;
    }

    /**
     * Function:内部调用,获取匹配的对象
     */
    private static Matcher matchAtPattern(CharSequence msg) {
        // A null input gets a matcher over "", so find() fails at once and the callers' loops run
        // zero times.
        if (null == msg) {
            return pattern.matcher("");
        } else {
            return pattern.matcher(msg);
        }
    }

    /**
     * Function:将At高亮区域转化为常规文本
     */
    public static String toRawText(CharSequence str) {
        // Null gives null. Plain text can't carry AtSpans, so it is returned as is.
        if (str == null) {
            return null;
        }
        if (!(str instanceof Spanned)) {
            return str.toString();
        }
        // The builder is a copy, so the replacements below leave the caller's text untouched.
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        //去掉已读回执提示语
        if (MessageTextUtils.isReceiptText(builder)) {
            String prefix = HiApplication.getInstance().getResources().getString(R.string.receipt_msg_in_edittext);
            // Drops as many leading characters as the receipt_msg_in_edittext string has.
            builder = builder.replace(0, prefix.length(), "");
        }
        // Each AtSpan becomes "@[id]" again: "@Bob" with id 12 turns into "@[12]".
        AtSpan[] spans = builder.getSpans(0, builder.length(), AtSpan.class);
        if (spans != null) {
            for (AtSpan span : spans) {
                // Positions are read from the builder on each pass, so they already reflect length
                // changes made by earlier replacements.
                int start = builder.getSpanStart(span);
                int end = builder.getSpanEnd(span);
                // A start of -1 means the span is no longer attached, so it is skipped.
                if (start > -1 && end <= builder.length()) {
                    builder = builder.replace(start, end,
                            "@[" + span.getImid() + "]");
                }
            }
        }
        return builder.toString();
    }


    /**
     * True when at least one AtSpan is anywhere in the text; the copy only serves to query spans.
     */
    public static boolean hasAtSpans(CharSequence str) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        AtSpan[] spans = builder.getSpans(0, builder.length(), AtSpan.class);
        if (null == spans || spans.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Function:过滤出@对象的imid集合
     */
    public static List<Long> getAtUids(CharSequence msg) {
        // Only Spanned text can give ids, so plain strings give an empty list. Ids of 0 or below
        // and the current user's id are left out, while repeated mentions are kept.
        List<Long> atUids = new ArrayList<Long>();
        long myImid = AccountManager.getInstance().getCurrentImid();
        long atUid = 0;
        if (msg instanceof Spanned) {
            Spanned spanned = (Spanned) msg;
            AtSpan[] spans = spanned.getSpans(0, spanned.length(), AtSpan.class);
            for (AtSpan span : spans) {
                atUid = span.getImid();
                if (atUid > 0l && myImid != atUid) {
                    atUids.add(atUid);
                }
            }
        }
        return atUids;
    }

    /**
     * Function:通过传入的消息文本获取@的对象
     */
    public static List<String> getAtUserIds(ChatInformation chatInfo) {
        // Only types 2 and 6 are scanned, using the stored at-contents. Ids are returned as
        // strings in token order. The all-members token and the current user are left out, and
        // duplicates are kept.
        List<String> atUids = new ArrayList<String>();
        if (chatInfo.getMsgType() == 2 || chatInfo.getMsgType() == 6) {
            String msg = chatInfo.getAtContents();
            if (StringUtils2.isNull(msg)) {
                return atUids;
            }

            Matcher matcher = matchAtPattern(msg); //获取匹配对象
            String imid = "";
            while (matcher.find()) { //查找所有符合规则的格式
                imid = matcher.group(2);
                long imidLong;
                try {
                    imidLong = Long.parseLong(imid);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (!isAtAll(chatInfo.getMsgType(), chatInfo.toId, imidLong)
                        && AccountManager.getInstance().getCurrentImid() != imidLong) {
                    atUids.add(imid);
                }
            }
        }
        return atUids;
    }

    /**
     * Scans the same at-contents as getAtUserIds and stops at the first token whose id equals the
     * chat's toId.
     */
    public static boolean hasAtAll(ChatInformation chatInfo) {
        boolean hasAtAll = false;
        if (chatInfo.getMsgType() == 2 || chatInfo.getMsgType() == 6) {
            String msg = chatInfo.getAtContents();
            if (StringUtils2.isNull(msg)) {
                return hasAtAll;
            }

            Matcher matcher = matchAtPattern(msg); //获取匹配对象
            String imid = "";
            while (matcher.find()) { //查找所有符合规则的格式
                imid = matcher.group(2);
                long imidLong;
                try {
                    imidLong = Long.parseLong(imid);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (isAtAll(chatInfo.getMsgType(), chatInfo.toId, imidLong)) {
                    hasAtAll = true;
                    break;
                }
            }
        }
        return hasAtAll;
    }

    /**
     * Type 2 uses the group nickname from the group contact; every other type, 6 included, uses
     * the contact's show name. It returns "" when there is no contact, and the callers then leave
     * that token raw.
     */
    public static String getAtNickName(int msgType, long toId, long atUid) {
        String atNickName = "";
        if (msgType == 2) {
            Contact2 contact = ContactManager3.getInstance().getGroupContact(atUid, toId);
            atNickName = contact != null ? contact.getGroupNickName() : "";
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(atUid);
            atNickName = contact != null ? contact.getShowName() : "";
        }
        return atNickName;
    }

    /**
     * 获取@的用户名
     *
     * @param atUid   如果是at全员的情况，则atUid=toId
     */
    public static String getAtUserName(int msgType, long toId, long atUid) {
        // Null for types other than 2 and 6, unless the id is the all-members one. For 2 and 6 the
        // name is the contact's username, looked up the same way whether or not GroupMemberDBUtil
        // finds the member, and null when there is no contact.
        String groupName = null;
        if (isAtAll(msgType, toId, atUid)) {
            groupName = HiApplication.context.getString(R.string.group_at_all_member);
        } else {
            if (msgType == 2
                    || msgType == 6) {
                if (GroupMemberDBUtil.getInstance().findMember(toId, atUid) != null) {//找到群成员
                    Contact2 contact = ContactManager3.getInstance().getContact(atUid);
                    if (contact != null) {
                        groupName = contact.getUsername();
                    }
                } else {//没有找到群成员
                    Contact2 contact = ContactManager3.getInstance().getContact(atUid);
                    if (contact != null) {
                        groupName = contact.getUsername();
                    }
                }
            }
        }
        return groupName;
    }

    /**
     * 判断是否 at 群全员
     *
     * @param atUid   如果是at全员的情况，则atUid=toId
     */
    public static boolean isAtAll(int msgType, long toId, long atUid) {
        // Type 2, toId 100 and atUid 100 give true; type 1 with the same ids gives false.
        if ((msgType == 2
                || msgType == 6)
                && toId == atUid) {
            return true;
        }
        return false;
    }

    /**
     * 将文本中的@标记替换为显示名称，可选地加上样式
     */
    public static CharSequence renderMentions(CharSequence input, int chatType, long chatId, Context context, boolean isFlying) {
        // lend marks the end of the last token used, so the text between tokens is copied once.
        SpannableStringBuilder output = new SpannableStringBuilder();
        Matcher matcher = mentionPattern.matcher(input);
        AtStyleSpan span;
        int lend = 0;
        // groupCount is 3, one group per alternative of mentionPattern.
        int groupCount = matcher.groupCount();

        while ( matcher.find() ) {
            for ( int index = 1; index <= groupCount; ++ index ) {
                int start = matcher.start(index);
                // Only the alternative that matched has start > -1, so each match is handled by
                // just one case.
                if (start > -1) {
                    int end = matcher.end(index);
                    String atData = matcher.group(index);

                    if (!TextUtils.isEmpty(atData)) {
                        String displayName = "";
                        span = new AtStyleSpan();
                        // Copies the plain text before this token.
                        output.append(input.subSequence(lend, start));

                        switch (index) {
                            case 1: {
                                // The pattern needs a "|" in group 1, so part is always found. For
                                // {@:"123|Bob"}, substring(4, part) skips {@:" to give "123", and
                                // the name drops the closing quote and brace to give "Bob".
                                int part = atData.indexOf("|");
                                String imid = "";
                                displayName = null;
                                if (part > -1) {
                                    try {
                                        imid = atData.substring(4, part);
                                        displayName = atData.substring(part + 1, atData.length() - 2);

                                        // Empty digits, as in {@:"|Bob"}, throw here, so the token
                                        // renders as nothing.
                                        long imidLong = Long.parseLong(imid);
                                        if (imidLong != AccountManager.getInstance().getCurrentImid()) {
                                            Contact2 contact = ContactManager3.getInstance().getContact(imidLong);
                                            String atName = null;
                                            if (contact != null) {
                                                atName = contact.getShowName();
                                            }
                                            span.setColor(otherAtColor);
                                            span.setImid(imidLong);
                                            span.setType(0);
                                            if (!TextUtils.isEmpty(atName)) {
                                                // A known contact's show name wins over the name
                                                // written in the token, which is only kept when the
                                                // contact has none.
                                                displayName = atName;
                                            }
                                        } else {
                                            // A mention of the current user shows their own
                                            // display name in selfAtColor with type 1, and no imid
                                            // is set on the span.
                                            displayName = AccountManager.getInstance().getCurrentUser().getDisplayName();
                                            span.setColor(selfAtColor);
                                            span.setType(1);
                                        }
                                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                        displayName = null;
                                    }
                                }
                                if (!TextUtils.isEmpty(displayName)) {
                                    displayName = "@" + displayName;
                                } else {
                                    displayName = "";
                                }
                                break;
                            }

                            case 2: {
                                // The "all" form always gets the self color and type 2, whatever
                                // the chat.
                                displayName = "@" + context.getString(R.string.group_at_all_member);
                                span.setColor(selfAtColor);
                                span.setType(2);
                                break;
                            }

                            case 3: {
                                long imid = 0;
                                try {
                                    // For "@[123]", substring(2, length - 1) gives "123".
                                    imid = Long.parseLong(atData.substring(2, atData.length() - 1));
                                    // For types 2 and 6, an id equal to chatId is the all-members
                                    // label; it still gets the "@" prefix below.
                                    if ((chatType == 2
                                            || chatType == 6)
                                            && chatId == imid) {
                                        displayName = context.getString(R.string.group_at_all_member);
                                        span.setColor(otherAtColor);
                                        span.setType(2);
                                    } else {
                                        Contact2 contact = ContactManager3.getInstance().getContact(imid);
                                        if (contact != null) {
                                            displayName = contact.getShowName();
                                        } else {
                                            // An unknown contact gives an empty name, so the token
                                            // is removed from the output rather than left raw.
                                            displayName = null;
                                        }
                                        span.setColor(otherAtColor);
                                        span.setImid(imid);
                                        span.setType(0);
                                    }
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                    displayName = null;
                                }
                                if (!TextUtils.isEmpty(displayName)) {
                                    displayName = "@" + displayName;
                                } else {
                                    displayName = "";
                                }
                                break;
                            }

                            default:
                                displayName = "";
                                break;
                        }

                        int from = output.length();
                        int to = from + displayName.length();
                        output.append(displayName);
                        // The span is only attached when isFlying is set and there is a name to
                        // cover.
                        if (isFlying && !TextUtils.isEmpty(displayName)) {
                            output.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // lend moves past the token even when nothing was shown for it, which is
                        // how unresolved tokens drop out.
                        lend = end;
                        span = null;
                    }
                }
            }
        }

        // Adds the text after the last token.
        output.append(input.subSequence(lend, input.length()));
        return output;
    }

    /** Where each @ mention of a message's raw text lands once the mentions are rendered. */
    public static List<ClipboardUtil.AtRange> parseAtRanges(String atContents) {
        List<ClipboardUtil.AtRange> ranges = new ArrayList<>();
        // Chat type 0 means an "@[id]" token is never read as all-members, and isFlying makes sure
        // spans are attached. The ranges are therefore offsets in the rendered text, not in
        // atContents.
        CharSequence shown = AtTextUtils.renderMentions(atContents, 0, 0L, HiApplication.context, true);
        if (shown instanceof Spanned) {
            Spanned spanned = (Spanned) shown;
            // Ranges come in the order getSpans returns them. Spans for the current user or for
            // "all" carry whatever imid AtStyleSpan holds when none is set.
            for (AtStyleSpan span : spanned.getSpans(0, spanned.length(), AtStyleSpan.class)) {
                ClipboardUtil.AtRange range = new ClipboardUtil.AtRange();
                range.start = spanned.getSpanStart(span);
                range.end = spanned.getSpanEnd(span);
                range.imid = span.getImid();
                ranges.add(range);
            }
        }
        return ranges;
    }
}
