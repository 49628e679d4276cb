package com.baidu.hi.utils;

import android.content.Context;

import com.baidu.hi.audio.AudioObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Message bodies. A body is plain text, a file message's "&lt;file .../&gt;" (FShareFile.getMsgBody), or
 * "&lt;msg&gt;" with parts:
 * &lt;font/&gt; (style, ignored); &lt;text c/&gt; and &lt;url ref c/&gt; (text; runs of them make one
 * text part, a url becoming an anchor); &lt;text c cfn="4"&gt; a name card, cfn="8" a rich-media
 * message, other cfn values text with their inner XML as content tag; cfn="999" is the fallback
 * text for clients without the rich part, dropped when one is there; &lt;img md5 url w h omd5
 * osize thumbdata/&gt;; &lt;face n/&gt;; &lt;cface md5 w h/&gt;; &lt;audio md5 fid size duration
 * type/&gt; (an AudioObject); &lt;appmsg&gt;, &lt;todo&gt; (text content); &lt;cloud_file&gt;,
 * &lt;share&gt;, &lt;info_share&gt;, &lt;fshare&gt;, &lt;bos&gt;, &lt;video&gt;, &lt;lucky_money&gt;,
 * &lt;vcard&gt;, &lt;voice_conf&gt;, &lt;risk&gt; (element XML).
 */
public final class MessageParser {
    /** A reply header in display text: group 1 "name;content", group 3 the "id:rid" parameters. */
    public static final Pattern REPLY_PATTERN = Pattern.compile("\\{回复:\"([\\s\\S]*?)\"( 参数:\"([^\"]*)\")?\\}(?:\r\n)?");
    /** A quote header, same shape as REPLY_PATTERN. */
    public static final Pattern QUOTE_PATTERN = Pattern.compile("\\{引用:\"([\\s\\S]*?)\"( 参数:\"([^\"]*)\")?\\}(?:\r\n)?");
    /** Group 2: the id parameters of a reply header, kept in the raw text but not shown. */
    public static final Pattern STRIP_PATTERN = Pattern.compile("(\\{回复:\"[\\s\\S]*?\")( 参数:\"[^\"]*\")(\\})");
    /** Group 2: the id parameters of a quote header. */
    public static final Pattern STRIP_EXTRA_PATTERN = Pattern.compile("(\\{引用:\"[\\s\\S]*?\")( 参数:\"[^\"]*\")(\\})");

    private static final Map<String, String> ELEMENT_KEYS = new HashMap<>();

    static {
        ELEMENT_KEYS.put("cloud_file", "MSG_CLOUD_FILE");
        ELEMENT_KEYS.put("share", "MSG_SHARE");
        ELEMENT_KEYS.put("info_share", "INFO_SHARE");
        ELEMENT_KEYS.put("fshare", "MSG_FSHARE");
        ELEMENT_KEYS.put("bos", "MSG_BOS");
        ELEMENT_KEYS.put("video", "MSG_VIDEO");
        ELEMENT_KEYS.put("lucky_money", "MSG_LUCKY_MONEY");
        ELEMENT_KEYS.put("vcard", "MSG_VCARD");
        ELEMENT_KEYS.put("voice_conf", "MSG_VOICE_CONF_CF");
        ELEMENT_KEYS.put("risk", "MSG_RISK");
    }

    private MessageParser() {
    }

    /** The body's parts, each a map keyed by its kind (MSG_TEXT, MSG_IMG...); empty when unreadable. */
    public static List<Map<String, Object>> parse(Context context, String body) {
        List<Map<String, Object>> parts = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return parts;
        }
        if (!body.trim().startsWith("<msg")) {
            parts.add(single(body.trim().startsWith("<file ") ? "MSG_FSHARE" : "MSG_TEXT", body));
            return parts;
        }
        Element msg;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(body.trim())));
            msg = doc.getDocumentElement();
        } catch (Exception e) {
            LogUtil.e("MessageParser", "bad body: " + body, e);
            return parts;
        }
        List<Element> children = elements(msg);
        boolean hasRich = false;
        for (Element e : children) {
            String cfn = e.getAttribute("cfn");
            hasRich |= "text".equals(e.getTagName()) && !cfn.isEmpty() && !"999".equals(cfn);
        }
        StringBuilder text = null;
        for (Element e : children) {
            String tag = e.getTagName();
            String cfn = e.getAttribute("cfn");
            if ("font".equals(tag) || (hasRich && "999".equals(cfn))) {
                continue;
            }
            boolean plain = cfn.isEmpty() || "999".equals(cfn);
            if (("text".equals(tag) || "url".equals(tag)) && plain) {
                if (text == null) {
                    text = new StringBuilder();
                    parts.add(new HashMap<String, Object>());
                }
                text.append("url".equals(tag) ? "<a href=\"" + e.getAttribute("ref") + "\">" + e.getAttribute("c") + "</a>"
                        : e.getAttribute("c"));
                parts.get(parts.size() - 1).put("MSG_TEXT", text.toString());
                continue;
            }
            text = null;
            Map<String, Object> part = new HashMap<>();
            if ("text".equals(tag)) {
                part.put("FIT_TEXT", e.getAttribute("c"));
                if ("4".equals(cfn)) {
                    part.put("MSG_VCARD", innerXml(e));
                } else if ("8".equals(cfn)) {
                    part.put("NEW_ENGINE_MSG", body);
                } else {
                    part.put("MSG_TEXT", e.getAttribute("c"));
                    part.put("MSG_CFN_XML", innerXml(e));
                }
            } else if ("img".equals(tag) || "cface".equals(tag)) {
                String md5 = e.getAttribute("md5");
                part.put("img".equals(tag) ? "MSG_IMG" : "MSG_REMOTE_EXPRESSION", md5.isEmpty() ? e.getAttribute("url") : md5);
                putIfSet(part, "IMAGE_WIDTH", e.getAttribute("w"));
                putIfSet(part, "IMAGE_HEIGHT", e.getAttribute("h"));
                putIfSet(part, "MSG_OIMG", e.getAttribute("omd5"));
                putIfSet(part, "MSG_OSIZE", e.getAttribute("osize"));
                putIfSet(part, "IMAGE_THUMB", e.getAttribute("thumbdata"));
            } else if ("face".equals(tag)) {
                part.put("MSG_EXPRESSION", e.getAttribute("n"));
            } else if ("audio".equals(tag)) {
                part.put("MSG_AUDIO", AudioObject.parse(outerXml(e)));
            } else if ("appmsg".equals(tag)) {
                part.put("MSG_APPMSG", e.getTextContent());
            } else if ("todo".equals(tag)) {
                part.put("MSG_TODO", e.getTextContent());
            } else if (ELEMENT_KEYS.containsKey(tag)) {
                part.put(ELEMENT_KEYS.get(tag), outerXml(e));
                putIfSet(part, "FIT_TEXT", e.getAttribute("c"));
            } else {
                continue;
            }
            parts.add(part);
        }
        return parts;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static void putIfSet(Map<String, Object> part, String key, String value) {
        if (value != null && !value.isEmpty()) {
            part.put(key, value);
        }
    }

    private static List<Element> elements(Node parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static String innerXml(Node node) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            write(nodes.item(i), sb);
        }
        return sb.toString();
    }

    private static String outerXml(Node node) {
        StringBuilder sb = new StringBuilder();
        write(node, sb);
        return sb.toString();
    }

    private static void write(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(ClipboardUtil.escapeXml(node.getNodeValue()));
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"")
                    .append(ClipboardUtil.escapeXml(attrs.item(i).getNodeValue())).append('"');
        }
        if (!node.hasChildNodes()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            write(nodes.item(i), sb);
        }
        sb.append("</").append(node.getNodeName()).append('>');
    }
}
