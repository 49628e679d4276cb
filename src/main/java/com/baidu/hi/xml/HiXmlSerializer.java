/*
 * Wraps one platform serializer and forwards every XmlSerializer call to it, so output, features,
 * prefixes and depth all live in that inner object. Text, attribute values, CDATA sections and
 * comments pass through clean first. Names, entity references, processing instructions, the
 * doctype and ignorable whitespace go on as given. Callers use it like any serializer: set the
 * output, start the document, write tags, then end and flush.
 */
package com.baidu.hi.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The platform XmlSerializer, except that characters XML 1.0 does not allow (control
 * characters, lone surrogates) are dropped from text and attribute values instead of failing
 * the whole body: user input such as group names goes into these bodies.
 */
public class HiXmlSerializer implements XmlSerializer {

    private final XmlSerializer s = Xml.newSerializer();

    static String clean(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok;
            // A high surrogate is kept only together with the low surrogate right after it: both
            // chars are copied and the index skips the pair. A high surrogate at the end, or
            // before any other char, fails and is dropped.
            if (Character.isHighSurrogate(c)) {
                ok = i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
                if (ok) {
                    if (sb != null) {
                        sb.append(c).append(text.charAt(i + 1));
                    }
                    i++;
                    continue;
                }
            } else {
                // These are the XML 1.0 Char ranges within the basic plane. A lone low surrogate
                // (0xDC00 to 0xDFFF) falls in the gap above 0xD7FF and is dropped, as are 0xFFFE
                // and 0xFFFF.
                ok = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
            }
            // Once the builder exists, every later allowed char is appended and every rejected one
            // skipped; before that, allowed chars need no copy.
            if (!ok && sb == null) {
                sb = new StringBuilder(text.length());
                sb.append(text, 0, i);
            } else if (ok && sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? text : sb.toString();
    }

    @Override
    public void setFeature(String name, boolean state) {
        s.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {
        return s.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        s.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {
        return s.getProperty(name);
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        s.setOutput(os, encoding);
    }

    @Override
    public void setOutput(Writer writer) throws IOException {
        s.setOutput(writer);
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        s.startDocument(encoding, standalone);
    }

    @Override
    public void endDocument() throws IOException {
        s.endDocument();
    }

    @Override
    public void setPrefix(String prefix, String namespace) throws IOException {
        s.setPrefix(prefix, namespace);
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return s.getPrefix(namespace, generatePrefix);
    }

    @Override
    public int getDepth() {
        return s.getDepth();
    }

    @Override
    public String getNamespace() {
        return s.getNamespace();
    }

    @Override
    public String getName() {
        return s.getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        s.startTag(namespace, name);
        // Returns the wrapper rather than the inner serializer's result, so chained calls such as
        // startTag(...).text(...) keep going through clean.
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        s.attribute(namespace, name, clean(value));
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        s.endTag(namespace, name);
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        s.text(clean(text));
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        // Goes through the String overload, so a char range is cleaned the same way as a String.
        return text(new String(buf, start, len));
    }

    @Override
    public void cdsect(String text) throws IOException {
        s.cdsect(clean(text));
    }

    @Override
    public void entityRef(String text) throws IOException {
        s.entityRef(text);
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        s.processingInstruction(text);
    }

    @Override
    public void comment(String text) throws IOException {
        s.comment(clean(text));
    }

    @Override
    public void docdecl(String text) throws IOException {
        s.docdecl(text);
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        s.ignorableWhitespace(text);
    }

    @Override
    public void flush() throws IOException {
        s.flush();
    }
}
