/*
 * Builds a container message while its body is read: parseElement gets each start tag under the
 * style node and, unless a bar has begun, turns tags with an id into placeholders for the title,
 * the app info item or the item list. replaceMediaItems then swaps in the parsed items of the same
 * id, first for its own two slots and then through MsgEngine for the list. dispatchTo hands the
 * result to a listener in a fixed order.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * hi-rm-2 类型的消息体 (容器消息): 标题、应用信息项, 然后是图片、文本、4要素与不能排版的单元.
 */
public class ContainerMessageBody extends MsgEngine {
    private TitleItem title;
    private TitleItem item;

    ContainerMessageBody(String type, String version) {
        super(type, version);
    }

    @Override
    public void parseElement(XmlPullParser xp, String tagName) {
        if (xp == null || TextUtils.isEmpty(tagName)) {
            return;
        }
        super.parseElement(xp, tagName);
        // Once actionsBar or bottomBar is set, the tag is left to what the superclass did with it
        // and makes no container item.
        if (actionsBar != null || bottomBar != null) {
            return;
        }
        String id = xp.getAttributeValue(null, "id");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        switch (tagName) {
            case "title":
                if ("func_info".equals(xp.getAttributeValue(null, "type"))) {
                    item = new FuncInfoItem(id);
                } else {
                    title = new TitleItem(id);
                }
                break;
            case "content":
                // A content tag fills the same slot as a func_info title, so the last of them seen
                // wins.
                item = new ContentItem(id);
                break;
            case "unit":
                addItem(new UnitItem(id));
                break;
            default:
                // Any other tag with an id becomes a plain BaseItem placeholder that waits for the
                // parsed item of the same id.
                addItem(new BaseItem(id));
                break;
        }
    }

    @Override
    public void replaceMediaItems(List<BaseItem> items) {
        for (BaseItem bi : items) {
            // If title and item share an id, only title is replaced, because the checks are joined
            // by else.
            if (title != null && bi instanceof TitleItem && bi.getId().equals(title.getId())) {
                title = (TitleItem) bi;
            } else if (item != null && bi instanceof TitleItem && bi.getId().equals(item.getId())) {
                item = (TitleItem) bi;
            }
        }
        super.replaceMediaItems(items);
    }

    @Override
    public boolean isVersionSupported() {
        // A string comparison, not a numeric one: "0" and "1" pass, while "2" and "10" do not.
        return "1".compareTo(getVersion()) >= 0;
    }

    public TitleItem getTitle() {
        return title;
    }

    /** 应用信息项: ContentItem 或 FuncInfoItem. */
    public TitleItem getItem() {
        return item;
    }

    /** 按顺序把各项交给 listener: 标题, 应用信息, 图片, 文本, 4要素, 单元, 工具条. */
    public void dispatchTo(MsgEngine.EngineListener listener) {
        if (listener == null) {
            return;
        }
        if (title != null) {
            listener.onFuncTitle(title);
        }
        if (item != null) {
            listener.onFuncInfo(item);
        }
        List<ImageItem> images = new ArrayList<>();
        List<ItemRecord> texts = new ArrayList<>();
        // Action urls and units reach the listener inside this loop, so they come before images
        // and texts, which are collected first; an ActionUrlItem without an action is skipped.
        for (BaseItem bi : items) {
            if (bi instanceof ImageItem) {
                images.add((ImageItem) bi);
            } else if (bi instanceof ItemRecord) {
                texts.add((ItemRecord) bi);
            } else if (bi instanceof ActionUrlItem && ((ActionUrlItem) bi).getAction() != null) {
                listener.onActionUrl((ActionUrlItem) bi);
            } else if (bi instanceof UnitItem) {
                listener.onUnit((UnitItem) bi);
            }
        }
        // One image goes to onImage, two or more go to onImages as a list.
        if (images.size() == 1) {
            listener.onImage(images.get(0));
        } else if (!images.isEmpty()) {
            listener.onImages(images);
        }
        if (!texts.isEmpty()) {
            // The first text goes to onEntry, then the whole list, that first text included, goes
            // to onTexts.
            listener.onEntry(texts.get(0));
            listener.onTexts(texts);
        }
        // Only actionsBar is dispatched; bottomBar is not passed to the listener here.
        if (actionsBar != null) {
            listener.onActionsBar(actionsBar);
        }
    }
}
