/*
 * Builds a rich-media message made of a summary and a linked body. parseElement turns summary and
 * body tags with an id into placeholders and item tags into list entries. It stops once an actions
 * bar exists. replaceMediaItems swaps in the parsed ItemRecord and ActionUrlItem of the same id
 * before MsgEngine handles the list.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * hi-rm 类型的消息体: 摘要 (summary 文本) 和消息本体的链接 (body 4要素), 如合并转发的聊天记录.
 */
public class RichMediaMsgEngine extends MsgEngine {
    private ItemRecord summary;
    private ActionUrlItem messageBody;

    RichMediaMsgEngine(String type, String version) {
        super(type, version);
    }

    @Override
    public void parseElement(XmlPullParser xp, String tagName) {
        if (xp == null || TextUtils.isEmpty(tagName)) {
            return;
        }
        super.parseElement(xp, tagName);
        String id = xp.getAttributeValue(null, "id");
        // Tags seen after an actions bar has been set make no placeholders here.
        if (TextUtils.isEmpty(id) || actionsBar != null) {
            return;
        }
        if ("summary".equals(tagName)) {
            summary = new ItemRecord(id);
        } else if ("body".equals(tagName)) {
            messageBody = new ActionUrlItem(id);
        } else if ("item".equals(tagName)) {
            addItem(new BaseItem(id));
        }
    }

    @Override
    public void replaceMediaItems(java.util.List<BaseItem> list) {
        for (BaseItem bi : list) {
            // A placeholder stays in place when no parsed item of the matching type shares its id,
            // so it holds only that id.
            if (summary != null && bi instanceof ItemRecord && bi.getId().equals(summary.getId())) {
                summary = (ItemRecord) bi;
            } else if (messageBody != null && bi instanceof ActionUrlItem && bi.getId().equals(messageBody.getId())) {
                messageBody = (ActionUrlItem) bi;
            }
        }
        super.replaceMediaItems(list);
    }

    @Override
    public boolean isVersionSupported() {
        // A string comparison: "0" and "1" pass, "2" does not.
        return "1".compareTo(getVersion()) >= 0;
    }

    public ItemRecord getSummary() {
        return summary;
    }

    public ActionUrlItem getMessageBody() {
        return messageBody;
    }
}
