/*
 * Builds a tree of XmlNode from a string with the platform pull parser, keeping a stack of the
 * open elements. Each start tag becomes a child of the element on top and is pushed, each end tag
 * pops, and text goes to the element on top. Readers then walk the tree by name with getChild and
 * read attributes and trimmed text.
 */
package com.baidu.hi.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XML element: name, attributes, text and child elements, in document order.
 */
public class XmlNode {

    private final String name;

    private final Map<String, String> attributes = new HashMap<>();

    private final List<XmlNode> children = new ArrayList<>();

    private final StringBuilder text = new StringBuilder();

    private XmlNode(String name) {
        this.name = name;
    }

    /** The root element of the document, or null when it is not well formed. */
    public static XmlNode parse(String xml) {
        // Every exception ends in null instead of a partial tree, including the
        // NullPointerException that a null xml causes at the StringReader.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            List<XmlNode> stack = new ArrayList<>();
            XmlNode root = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    XmlNode node = new XmlNode(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        root = node;
                    } else {
                        stack.get(stack.size() - 1).children.add(node);
                    }
                    stack.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                } else if (event == XmlPullParser.TEXT && !stack.isEmpty()) {
                    // Text arriving in several events, such as before and after a child element,
                    // is concatenated: "<a>x<b/>y</a>" gives a the text "xy". Text outside the
                    // root, where the stack is empty, is dropped.
                    stack.get(stack.size() - 1).text.append(parser.getText());
                }
            }
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public String getText() {
        return text.toString().trim();
    }

    public List<XmlNode> getChildren() {
        // Returns the list itself, in document order.
        return children;
    }

    /** The first child of that name, or null. */
    public XmlNode getChild(String childName) {
        for (XmlNode child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }
}
