/*
 * Turns a message body into an engine in one pass of an XML pull parser. The first tag carrying
 * both t and v becomes the engine, and each start tag nested under it goes to the engine's
 * parseElement. Known tags outside it that carry an id are parsed into items. After the pass those
 * items replace the engine's placeholders by id, invalid entries are removed, and the first
 * FuncInfoItem becomes the header.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 把消息体解析成消息体引擎. 消息体里带 t (类型) 和 v (版本) 属性的节点是样式, 它的子节点交给引擎;
 * 样式之外带 id 的节点是信息项, 解析后按 id 换进引擎的占位项.
 */
public class MessageBodyBuilder {
    private static final String TAG = "MessageBodyBuilder";

    /**
     * @return 引擎; 没有样式节点、类型不认识或不能解析时为 null
     */
    public MsgEngine parse(String msgBody) {
        if (TextUtils.isEmpty(msgBody)) {
            return null;
        }
        MsgEngine engine = null;
        List<BaseItem> items = new ArrayList<>();
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(new StringReader(msgBody));
            // The style node's depth while inside it and -1 otherwise; depths start at 1, so a
            // value above 0 means the parser is under the style.
            int engineDepth = -1;
            int event = xp.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xp.getName();
                    // Only nested tags reach the engine, because engineDepth is set after the
                    // style node itself has made the engine.
                    if (engineDepth > 0) {
                        engine.parseElement(xp, tag);
                    } else if (engine == null && xp.getAttributeValue(null, "t") != null
                            && xp.getAttributeValue(null, "v") != null) {
                        // Only the first t/v node becomes the engine; a later one is treated like
                        // any other tag.
                        engine = MsgEngine.createEngine(xp);
                        if (engine == null) {
                            // When createEngine gives no engine, the whole parse returns null
                            // instead of skipping that node.
                            return null;
                        }
                        engineDepth = xp.getDepth();
                    } else {
                        BaseItem item = createItem(tag);
                        // Items without an id are dropped, since they could replace no
                        // placeholder.
                        if (item != null && xp.getAttributeValue(null, "id") != null) {
                            item.parse(xp);
                            items.add(item);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && engineDepth == xp.getDepth()) {
                    engineDepth = -1;
                }
                // parseElement may have moved the parser on (hi-rm-3 rows), so read the state again.
                if (xp.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                // If parseElement advanced onto the style's end tag, xp.next() would step past it,
                // so the depth is cleared here as well.
                if (xp.getEventType() == XmlPullParser.END_TAG && engineDepth == xp.getDepth()) {
                    engineDepth = -1;
                }
                event = xp.next();
            }
        } catch (Exception e) {
            // Any failure, in the XML or in an item's parse, logs the body and returns null, so a
            // partly built engine is never returned.
            LogUtil.e(TAG, "parse: " + msgBody, e);
            return null;
        }
        if (engine != null) {
            // The placeholders must hold their parsed items before removeInvalidItems judges them;
            // a bar button still empty of its action would be removed.
            engine.replaceMediaItems(items);
            engine.removeInvalidItems();
            for (BaseItem item : items) {
                // Only the first FuncInfoItem among the parsed items becomes the header.
                if (item instanceof FuncInfoItem) {
                    engine.setMsgHeader(new MsgEngine.MsgHeader((FuncInfoItem) item));
                    break;
                }
            }
        }
        return engine;
    }

    /** 按节点名生成信息项, 不认识的节点为 null. */
    private static BaseItem createItem(String tag) {
        // Several tag names share a type, e.g. text, phone and summary all give ItemRecord; other
        // names give null and are skipped.
        switch (tag) {
            case "text":
            case "phone":
            case "summary":
                return new ItemRecord();
            case "link":
                return new TextItem(null);
            case "label":
                return new LabelItem();
            case "img":
            case "image":
                return new ImageItem();
            case "action_url":
            case "body":
                return new ActionUrlItem(null);
            case "func_info":
                return new FuncInfoItem(null);
            case "content":
                return new ContentItem(null);
            case "unit":
                return new UnitItem(null);
            case "location":
                return new LocationItem();
            default:
                return null;
        }
    }
}
