/*
 * Engine for hi-rm-3 bodies. parseElement records id-only placeholders for the image, func-info
 * title, label, action URL and phone tags. On a row tag it hands the parser to parseRow, which
 * reads rows up to the closing content tag and keeps them by their platform bits.
 * replaceMediaItems then swaps the placeholders, including row labels and texts, for parsed items
 * with the same id and type, and dispatchTo reports the result to a RichMediaCallback. Bars still
 * come from the base parseElement call.
 */
package com.baidu.hi.message.richmedia;

import android.text.TextUtils;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * hi-rm-3 类型的消息体解析引擎.
 */
public class RichMediaMsgEngine3 extends MsgEngine {
    private ImageItem image;
    private TitleItem title;
    private LabelItem label;
    private ActionUrlItem actionUrl;
    private ItemRecord phone;
    /**
     * Created once and never null; parseRow appends to it and replaceMediaItems edits the rows in
     * place.
     */
    private final List<RowItem> rows;

    RichMediaMsgEngine3(String type, String version){
        super(type, version);
        rows = new ArrayList<>();
    }

    @Override
    public void parseElement(XmlPullParser parser, String tagName) {
        if (parser == null || TextUtils.isEmpty(tagName)){
            return;
        }

        // Runs first so bar tags are handled before the switch below.
        super.parseElement(parser, tagName);

        switch (tagName){
            case "image":
                String imgId = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(imgId)){
                    image = new ImageItem(imgId);
                    LogUtil.d("HiRichMediaMsgEngine3", "parseEngine img: " + image.toString());
                }
                break;
            case "title":
                String funcInfoId = parser.getAttributeValue(null, "id");
                String titleType = parser.getAttributeValue(null, "type");
                // Only a title of type func_info is recorded, and it is built as a FuncInfoItem so
                // that replaceMediaItems can match a FuncInfoItem against it.
                if (!TextUtils.isEmpty(funcInfoId) && titleType!=null && titleType.equals("func_info")){
                    title = new FuncInfoItem(funcInfoId);
                    LogUtil.d("HiRichMediaMsgEngine3", "parseEngine: " + title.toString());
                }
                break;
            case "label":
                String labelId = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(labelId)){
                    label = new LabelItem(labelId);
                    LogUtil.d("HiRichMediaMsgEngine3", "parseEngine: " + label.toString());
                }
                break;
            case "action_url":
                String actionId = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(actionId)){
                    actionUrl = new ActionUrlItem(actionId);
                    LogUtil.d("HiRichMediaMsgEngine3", "parseEngine url: " + actionUrl.toString());
                }
                break;
            case "row":
                // parseRow moves the shared parser forward itself, so the later rows inside the
                // same content element are read there.
                parseRow(parser);
                break;
            case "phone":
                String phoneId = parser.getAttributeValue(null, "id");
                if (!TextUtils.isEmpty(phoneId)){
                    phone = new ItemRecord(phoneId);
                    LogUtil.d("HiRichMediaMsgEngine3", "parseEngine url: " + phone.toString());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Starts at the current event, normally the row start tag, and pulls events until the closing
     * content tag or the end of the document. Parse errors are logged, and rows already added stay
     * in the list.
     */
    private void parseRow(XmlPullParser xp) {
        try {
            boolean rowsEnd = false;
            RowItem rowItem = null;
            List<ItemRecord> itemRecords = null;
            int eventType = xp.getEventType();
            while (!rowsEnd && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each row start tag begins a fresh row and text list; labels and texts
                        // are parsed in full right here instead of as placeholders.
                        if ("row".equals(xp.getName())) {
                            rowItem = new RowItem();
                            String platform = xp.getAttributeValue(null, "platform");
                            rowItem.setPlatform(platform);
                            itemRecords = new ArrayList<>();
                        }
                        if ("label".equals(xp.getName())) {
                            String id = xp.getAttributeValue(null, "id");
                            LabelItem labelItem = new LabelItem(id);
                            labelItem.parse(xp);
                            // A label or text seen before any row start tag is parsed but dropped.
                            if (rowItem != null) {
                                rowItem.setLabel(labelItem);
                            }
                        }
                        if ("text".equals(xp.getName())) {
                            String id = xp.getAttributeValue(null, "id");
                            ItemRecord itemRecord = new ItemRecord(id);
                            itemRecord.parse(xp);
                            if (itemRecords != null) {
                                itemRecords.add(itemRecord);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("row".equals(xp.getName())) {
                            if (rowItem != null) {
                                rowItem.setTexts(itemRecords);
                                //过滤不包含当前平台的row
                                if(rowItem.getPlatform() == -1
                                        || (rowItem.getPlatform() & 8) == 8) {
                                    rows.add(rowItem);
                                }
                            }
                        }
                        // A closing content tag ends the loop; a document without one is read to
                        // the end.
                        if ("content".equals(xp.getName())) {
                            rowsEnd = true;
                        }
                        break;
                    default:
                        break;
                }
                // The loop still advances once after the stop flag is set, so the parser ends one
                // event past the tag that stopped it.
                eventType = xp.next();
            }
        } catch(XmlPullParserException | IOException exp) {
            LogUtil.e("HiRichMediaMsgEngine3", "", exp);
        }
    }

    @Override
    public void replaceMediaItems(List<BaseItem> items) {
        // Each incoming item updates at most one of the single fields, in the order image, title,
        // label, action URL, phone. Only an item matching none of them is tried against the rows.
        for(BaseItem item : items) {
            if (image != null && image.getId()!= null && image.getId().equals(item.getId())
                    && item instanceof ImageItem) {
                image = (ImageItem) item;
                LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + image.toString());
                continue;
            }
            // Title placeholders are FuncInfoItem, so only a FuncInfoItem with the same id
            // replaces them.
            if (title != null && title.getId()!= null && title.getId().equals(item.getId())
                    && item instanceof FuncInfoItem) {
                title = (FuncInfoItem) item;
                LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + title.toString());
                continue;
            }
            if (label != null && label.getId()!= null && label.getId().equals(item.getId())
                    && item instanceof LabelItem) {
                label = (LabelItem) item;
                LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + label.toString());
                continue;
            }
            if (actionUrl != null && actionUrl.getId()!= null && actionUrl.getId().equals(item.getId())
                    && item instanceof ActionUrlItem) {
                actionUrl = (ActionUrlItem) item;
                LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + actionUrl.toString());
                continue;
            }
            if (phone != null && phone.getId()!= null && phone.getId().equals(item.getId())
                    && item instanceof ItemRecord) {
                phone = (ItemRecord) item;
                LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + phone.toString());
                continue;
            }
            // Every row is checked, so one item can fill the label or texts of several rows that
            // share its id.
            for (int i = 0; i < rows.size(); i++) {
                RowItem rowItem = rows.get(i);
                LabelItem labelItem = rowItem.getLabel();
                List<ItemRecord> itemRecords = rowItem.getTexts();
                if (labelItem != null && labelItem.getId()!= null && labelItem.getId().equals(item.getId())
                        && item instanceof LabelItem) {
                    rowItem.setLabel((LabelItem) item);
                    LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + item.toString());
                }
                for (int j = 0; j < itemRecords.size(); j++) {
                    ItemRecord itemRecord = itemRecords.get(j);
                    if (itemRecord != null && itemRecord.getId()!= null && itemRecord.getId().equals(item.getId())
                            && item instanceof ItemRecord) {
                        itemRecords.set(j, (ItemRecord) item);
                        LogUtil.d("HiRichMediaMsgEngine3", "addRealMediaItem: " + item.toString());
                    }
                }
                rowItem.setTexts(itemRecords);
            }

        }
    }

    @Override
    public boolean isVersionSupported(){
        // String comparison: "0" and "1" pass, "2" fails.
        return "1".compareTo(getVersion())>=0;
    }

    public ActionUrlItem getActionUrl() {
        return actionUrl;
    }

    public ItemRecord getPhone() {
        return phone;
    }

    public TitleItem getTitle() {
        return title;
    }

    public List<RowItem> getRows() {
        return rows;
    }

    private ImageItem getImage() {
        return image;
    }

    public void dispatchTo(MsgEngine.RichMediaCallback richMediaCallback) {
        // A null callback gets nothing; otherwise the parts are reported in this order: title with
        // image, action URL, rows, phone.
        if (richMediaCallback != null) {
            if (getTitle() != null) {
                // Called only when a title exists; the image is passed even when it is null.
                richMediaCallback.onTitleAndImage(getTitle(), getImage());
            }
            if (getActionUrl() != null) {
                richMediaCallback.onActionUrl(getActionUrl());
            }
            // rows is never null, so onRows is always called, possibly with an empty list.
            if (getRows() != null) {
                richMediaCallback.onRows(getRows());
            }
            if (getPhone() != null) {
                richMediaCallback.onPhone(getPhone());
            }
        }
    }
}
