package com.baidu.hi.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/** Clipboard, and the text forms of messages: escaping, markup patterns, @ ranges. */
public final class ClipboardUtil {
    public static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\r|\n");
    public static final Pattern SPACE_PATTERN = Pattern.compile(" ");
    /** An anchor after spaces became &amp;nbsp;: group 2 the href, group 3 the text. */
    public static final Pattern AT_PATTERN = Pattern.compile("<a(&nbsp;|\\s)+href=\"([^\"]*)\"[^>]*>(.*?)</a>");
    /** The href of a command link: anything that is not a web address. */
    public static final Pattern AT_URL_PATTERN = Pattern.compile("^(?!(https?|ftp)://)\\S");
    /** An anchor after spaces became &amp;nbsp;: group 1 the href, group 2 the text. */
    public static final Pattern HYPERLINK_PATTERN = Pattern.compile("<a(?:&nbsp;|\\s)+href=\"([^\"]*)\"[^>]*>(.*?)</a>");
    /** A mail address (such links open the mail menu). */
    public static final Pattern INNER_LINK_PATTERN = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /** In a meeting url, the path segment before the last one: the inviter. */
    public static final Pattern urlPattern = Pattern.compile("(?<=/)[^/?#]+(?=/[^/?#]+/?(?:[?#].*)?$)");
    private static final Pattern PHONE_PATTERN = Pattern.compile("\\+?\\d[\\d -]{5,}\\d");
    private static final Pattern CONTROL_PATTERN = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]");

    private ClipboardUtil() {
    }

    /** An @ mention's place in the displayed text. */
    public static class AtRange {
        public int start;
        public int end;
        public long imid;
    }

    public static void copyText(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && text != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /** Saves a copy of the file into the public music folder. */
    public static boolean copyFile(Context context, String path) {
        File src = new File(path);
        if (!src.isFile()) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(new File(dir, src.getName()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("ClipboardUtil", "copyFile " + path, e);
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * The reverse of escapeXml (and of TextUtils.htmlEncode), for an attribute value read from a
     * message body. &amp;amp; goes last, so "&amp;amp;lt;" reads "&amp;lt;".
     */
    public static String unescapeXml(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Text typed by the user as it goes into a message body: a text body is plain text (MessageParser), kept as typed. */
    public static String formatSendText(String text) {
        return text;
    }

    /** A quoted reply shown on one line. */
    public static String formatReplyText(String text) {
        return text == null ? null : LINE_BREAK_PATTERN.matcher(text).replaceAll(" ");
    }

    /** Message markup to plain text: line breaks kept, tags dropped, entities decoded. */
    @SuppressWarnings("deprecation")
    public static String formatText(String markup) {
        if (markup == null) {
            return "";
        }
        String html = SPACE_PATTERN.matcher(LINE_BREAK_PATTERN.matcher(markup).replaceAll("<br>")).replaceAll("&nbsp;");
        Spanned spanned = Html.fromHtml(html);
        return spanned.toString().replace('\u00a0', ' ');
    }

    /** Drops control characters that can't be shown; null stays null. */
    public static String filterText(String text) {
        return text == null ? null : CONTROL_PATTERN.matcher(text).replaceAll("");
    }

    public static String encodeXmlAttribute(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String decodeXmlAttribute(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The JSON object inside a reply that may wrap it (callback(...), comments...). */
    public static String extractJson(String source) {
        if (source == null) {
            return null;
        }
        int start = source.indexOf('{');
        int end = source.lastIndexOf('}');
        return start >= 0 && end > start ? source.substring(start, end + 1) : source;
    }

    /** At most max characters, "..." marking a cut. */
    public static String ellipsize(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "...";
    }

    public static boolean containsPhoneNumber(String text) {
        return text != null && PHONE_PATTERN.matcher(text).find();
    }
}
