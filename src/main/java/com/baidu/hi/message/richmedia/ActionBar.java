/*
 * Holds a tool bar of a rich-media message while the body is read. parseElement gets each start
 * tag inside the bar and makes placeholders that carry only an id. replaceMediaItems later swaps
 * in the parsed items that share those ids. removeInvalidItems then drops buttons that still have
 * no action.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 操作工具条 (actions_bar / bottom_bar): 标题、功能信息项和若干 4要素按钮.
 */
public class ActionBar extends BaseItem {
    private final List<ActionUrlItem> actions = new ArrayList<>();
    private ItemRecord title;
    private TitleItem item;

    ActionBar() {
    }

    public void parseElement(XmlPullParser xp, String tagName) {
        String id = xp.getAttributeValue(null, "id");
        // The bar's own tag is read by the inherited parse; child tags without an id are skipped,
        // since no parsed item could later replace them.
        if ("actions_bar".equals(tagName) || "bottom_bar".equals(tagName)) {
            parse(xp);
        } else if (TextUtils.isEmpty(id)) {
            return;
        } else if ("action_url".equals(tagName)) {
            actions.add(new ActionUrlItem(id));
        } else if ("title".equals(tagName)) {
            if ("func_info".equals(xp.getAttributeValue(null, "type"))) {
                // FuncInfoItem extends TitleItem, so a func_info title fills the item slot and any
                // other title fills the title slot.
                item = new FuncInfoItem(id);
            } else {
                title = new ItemRecord(id);
            }
        }
    }

    /** 按 id 换上真正的信息项. */
    public void replaceMediaItems(List<BaseItem> items) {
        for (BaseItem bi : items) {
            if (title != null && bi instanceof ItemRecord && bi.getId().equals(title.getId())) {
                title = (ItemRecord) bi;
            } else if (item != null && bi instanceof TitleItem && bi.getId().equals(item.getId())) {
                item = (TitleItem) bi;
            } else if (bi instanceof ActionUrlItem) {
                // Every button with the matching id is replaced, so buttons that share an id all
                // take the same item.
                for (int i = 0; i < actions.size(); i++) {
                    if (bi.getId().equals(actions.get(i).getId())) {
                        actions.set(i, (ActionUrlItem) bi);
                    }
                }
            }
        }
    }

    /** 去掉没有动作的按钮. */
    void removeInvalidItems() {
        // Walks backwards so removing an entry does not shift the entries not yet checked.
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (actions.get(i).getAction() == null) {
                actions.remove(i);
            }
        }
    }

    public int getActionCount() {
        return actions.size();
    }

    public ActionUrlItem getActionUrl(int index) {
        // An index past the end gives null instead of throwing.
        return index < actions.size() ? actions.get(index) : null;
    }

    public ItemRecord getTitle() {
        return title;
    }

    /** 功能信息项. */
    public TitleItem getItem() {
        return item;
    }
}
