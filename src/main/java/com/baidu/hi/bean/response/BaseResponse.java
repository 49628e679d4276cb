package com.baidu.hi.bean.response;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One packet from the IM server, as parseResponse reads it: the line "type version A|N seq"
 * (type is the module, e.g. hchat), "key:value" header lines (method, code, content-type,
 * content-length ...), a blank line, then content-length bytes of body (XML for text).
 * Typed responses copy it through BaseResponse(BaseResponse) and read what they need.
 */
public class BaseResponse {

    public Map<String, String> header = new HashMap<>();

    /** Module from the first line, e.g. "hchat", "msg", "multimedia". */
    public String type;

    /** The method header, e.g. "msg_notify". */
    public String command;

    public String version;

    /** "A" for an answer, "N" for a notify. */
    public String kind;

    public Integer seq = 0;

    public int code;

    public int contentLength;

    public String contentType;

    /** The body as text. */
    public String xml;

    protected byte[] binaryContent;

    public String extraInfo;

    private long logId;

    public BaseResponse() {
    }

    public BaseResponse(BaseResponse response) {
        header = response.header;
        type = response.type;
        command = response.command;
        version = response.version;
        kind = response.kind;
        seq = response.seq;
        code = response.code;
        contentLength = response.contentLength;
        contentType = response.contentType;
        xml = response.xml;
        binaryContent = response.binaryContent;
        extraInfo = response.extraInfo;
        logId = response.logId;
    }

    /**
     * Reads one whole packet; null when the first line is not "type version kind seq".
     */
    public static BaseResponse parseResponse(byte[] data) {
        int headEnd = indexOf(data, new byte[]{'\r', '\n', '\r', '\n'});
        int bodyStart;
        if (headEnd < 0) {
            headEnd = data.length;
            bodyStart = data.length;
        } else {
            bodyStart = headEnd + 4;
        }
        String[] lines = new String(data, 0, headEnd, StandardCharsets.UTF_8).split("\r\n");
        String[] first = lines[0].trim().split(" ");
        if (first.length < 4) {
            return null;
        }
        BaseResponse r = new BaseResponse();
        r.type = first[0];
        r.version = first[1];
        r.kind = first[2];
        try {
            r.seq = Integer.parseInt(first[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        Map<String, String> head = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                head.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        r.setHead(head);
        int length = Math.min(r.contentLength > 0 ? r.contentLength : data.length - bodyStart, data.length - bodyStart);
        if (length > 0) {
            r.binaryContent = new byte[length];
            System.arraycopy(data, bodyStart, r.binaryContent, 0, length);
            r.xml = new String(r.binaryContent, StandardCharsets.UTF_8);
        }
        return r;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Takes the header map and the fields it carries (method, code, content-type,
     * content-length, logid).
     */
    public void setHead(Map<String, String> head) {
        header = head;
        command = getString("method", "");
        code = getInt("code");
        contentType = getString("content-type");
        contentLength = getInt("content-length");
        logId = getLong("logid");
    }

    public void setBody(String body) {
        xml = body;
        binaryContent = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        contentLength = binaryContent == null ? 0 : binaryContent.length;
    }

    public void put(String key, String value) {
        header.put(key, value);
    }

    public String getString(String key) {
        return header.get(key);
    }

    public String getString(String key, String defaultValue) {
        String v = header.get(key);
        return v == null ? defaultValue : v;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String v = header.get(key);
        if (v == null || v.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        String v = header.get(key);
        if (v == null || v.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public int getCode() {
        return code;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    /** Attribute of the current tag as text, null when absent. */
    protected static String getStringAttr(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    /** Attribute of the current tag as int; 0 when absent or not a number. */
    protected static int getIntAttr(XmlPullParser parser, String name) {
        return getIntAttr(parser, name, 0);
    }

    protected static int getIntAttr(XmlPullParser parser, String name, int defaultValue) {
        String v = parser.getAttributeValue(null, name);
        if (v == null || v.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Attribute of the current tag as long; 0 when absent or not a number. */
    protected static long getLongAttr(XmlPullParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        if (v == null || v.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + ":" + command + " " + version + " " + kind
                + " seq=" + seq + " code=" + code + " " + header + " xml=" + xml + "]";
    }
}
