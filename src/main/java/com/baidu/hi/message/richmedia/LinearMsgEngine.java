/*
 * Engine for linear bodies. parseElement collects id-only placeholders for item tags and for an
 * untyped title. replaceMediaItems swaps in fully parsed items by id. dispatchTo then hands the
 * title, each item in list order, and the actions bar to an ActionBarListener, so the calls are
 * meant to run as parse, replace, dispatch.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * linear 类型的消息体解析引擎，按顺序渲染信息项.
 */

public class LinearMsgEngine extends MsgEngine {
    private ItemRecord title;

    LinearMsgEngine(String type, String version){
        super(type, version);
    }

    @Override
    public void parseElement(XmlPullParser parser, String tagName) {
        if (parser == null || TextUtils.isEmpty(tagName)){
            return;
        }

        // The base runs first so that actions_bar and bottom_bar tags, and the tags after them,
        // reach the bars.
        super.parseElement(parser, tagName);

        if ("item".equals(tagName)) {
            String id = parser.getAttributeValue(null, "id");
            if (!TextUtils.isEmpty(id)) {
                BaseItem item = new BaseItem(id);
                items.add(item);
            }
        }else if("title".equals(tagName)){
            String id = parser.getAttributeValue(null, "id");
            String type = parser.getAttributeValue(null, "type");
            // A title with any type attribute is ignored here; only an untyped title with an id is
            // recorded.
            if(!TextUtils.isEmpty(id) && TextUtils.isEmpty(type)){
                title =  new ItemRecord(id);
            }
        }
    }

    @Override
    public void replaceMediaItems(List<BaseItem> items) {
        // Only the title is matched here, and only by an ItemRecord with the same id; the item
        // list and the bars are updated by the base call below.
        for(BaseItem item : items){
            if (title != null && title.getId()!= null && title.getId().equals(item.getId())
                    && item instanceof ItemRecord) {
                title = (ItemRecord)item;
            }
        }

        super.replaceMediaItems(items);
    }

    @Override
    public boolean isVersionSupported(){
        // String comparison: "2" and "3" pass, "4" fails.
        return "3".compareTo(getVersion())>=0;
    }

    private ItemRecord getTitle() {
        return title;
    }

    public void dispatchTo(MsgEngine.ActionBarListener listener) {
        if (listener != null){
            if (getTitle() != null) {
                listener.onTitle(getTitle());
            }

            for (int i = 0, count = getItemCount(); i < count; i++) {
                BaseItem baseItem = getItem(i);
                if (baseItem != null) {
                    // The checks run in this order, so an item of several of these types goes to
                    // the first match; items of any other type are skipped.
                    if (baseItem instanceof ContentItem) {
                        listener.onFuncInfo((ContentItem) baseItem);
                    } else if (baseItem instanceof ImageItem) {
                        listener.onImage((ImageItem) baseItem);
                    } else if (baseItem instanceof ItemRecord) {
                        listener.onText((ItemRecord) baseItem);
                    } else if (baseItem instanceof ActionUrlItem) {
                        ActionUrlItem actionUrlItem = (ActionUrlItem)baseItem;
                        // Action URL items without an action are not dispatched.
                        if (actionUrlItem.getAction() != null) {
                            listener.onActionUrl(actionUrlItem);
                        }
                    }
                }
            }

            if (getActionsBar() != null) {
                // The bar is reported before its own title, and that title goes through onText
                // rather than onTitle.
                listener.onActionsBar(getActionsBar());
                if (getActionsBar().getTitle() != null) {
                    listener.onText(getActionsBar().getTitle());
                }
            }
        }
    }
}
