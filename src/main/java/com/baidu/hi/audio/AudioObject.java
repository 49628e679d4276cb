/*
 * Converts a voice message between its public fields and one <audio .../> element. parse finds
 * each attribute with a regex and unescapes it, and toXml writes the same attribute names back,
 * escaping each value. Numbers are written as decimal text and flags as "1" or "0". getTypeLabel
 * reads its text from the application's string resources.
 */
package com.baidu.hi.audio;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.ClipboardUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A voice message: the recorded file (md5, server fid, size, duration, type), where it is stored
 * locally, its state (read, played, uploaded, forwarded, mixed) and its speech-to-text result.
 * Stored in the message body as one &lt;audio .../&gt; element.
 */
public class AudioObject {

    public String md5;
    public String fid;
    public long fileSize;
    public int duration;
    public String type = "amr";
    public String formatInfo;
    public String localPath;
    public String text;
    public boolean isRead;
    public boolean played;
    public boolean uploaded;
    public boolean forwarded;
    public boolean mixAudio;
    public int progress;

    /** Reads an &lt;audio .../&gt; body; null when the body holds none. */
    public static AudioObject parse(String msgBody) {
        // This only checks that "<audio" appears somewhere; the attributes are then searched for
        // across the whole body.
        if (msgBody == null || !msgBody.contains("<audio")) {
            return null;
        }
        AudioObject audio = new AudioObject();
        audio.md5 = attr(msgBody, "md5");
        audio.fid = attr(msgBody, "fid");
        audio.fileSize = number(attr(msgBody, "size"));
        // Parsed as a long and then cast, so values beyond the int range wrap.
        audio.duration = (int) number(attr(msgBody, "duration"));
        // A missing type attribute sets type to null, replacing the "amr" default, and toXml then
        // leaves the attribute out.
        audio.type = attr(msgBody, "type");
        audio.formatInfo = attr(msgBody, "format");
        audio.localPath = attr(msgBody, "path");
        audio.text = attr(msgBody, "text");
        // Only exactly "1" is true; "0", "true" or a missing attribute all give false.
        audio.isRead = "1".equals(attr(msgBody, "read"));
        audio.played = "1".equals(attr(msgBody, "played"));
        audio.uploaded = "1".equals(attr(msgBody, "uploaded"));
        audio.forwarded = "1".equals(attr(msgBody, "forwarded"));
        audio.mixAudio = "1".equals(attr(msgBody, "mix"));
        return audio;
    }

    private static String attr(String xml, String name) {
        // The leading whitespace stops a name from matching the end of a longer attribute name,
        // e.g. "size" inside " filesize=". If an attribute repeats, the first one wins.
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? ClipboardUtil.unescapeXml(m.group(1)) : null;
    }

    private static long number(String value) {
        try {
            // A missing or non-numeric value gives 0, e.g. size="12kb" leaves fileSize at 0.
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<audio");
        put(xml, "md5", md5);
        put(xml, "fid", fid);
        // Numbers and flags are always written, while string fields appear only when they are
        // non-null.
        put(xml, "size", String.valueOf(fileSize));
        put(xml, "duration", String.valueOf(duration));
        put(xml, "type", type);
        put(xml, "format", formatInfo);
        put(xml, "path", localPath);
        put(xml, "text", text);
        put(xml, "read", isRead ? "1" : "0");
        put(xml, "played", played ? "1" : "0");
        put(xml, "uploaded", uploaded ? "1" : "0");
        put(xml, "forwarded", forwarded ? "1" : "0");
        put(xml, "mix", mixAudio ? "1" : "0");
        return xml.append("/>").toString();
    }

    private static void put(StringBuilder xml, String name, String value) {
        if (value != null) {
            // htmlEncode escapes quotes, ampersands and angle brackets, so a value cannot close
            // the attribute early.
            xml.append(' ').append(name).append("=\"").append(TextUtils.htmlEncode(value)).append('"');
        }
    }

    /** The text shown for the message in the chat list. */
    public String getTypeLabel() {
        return HiApplication.context.getString(R.string.audio_label);
    }

    public boolean hasTransformedText() {
        return !TextUtils.isEmpty(text);
    }

    public boolean isPlayed() {
        return played;
    }

    public boolean isMixAudio() {
        return mixAudio;
    }
}
