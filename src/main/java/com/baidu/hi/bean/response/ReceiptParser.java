package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * msg:msg_receipt_ack_notify: someone has read a message that asked for a read receipt. The
 * receipt tag (type, chat_id, s_msgid2, s_basemsgid) is read into a MsgReceiptReadNotify; the
 * same tag stored as a message body is read by parseReadNotify.
 */
public class ReceiptParser extends BaseResponse {

    public final MsgReceiptReadNotify receiptNotify;

    public final long sBaseMsgId;

    public ReceiptParser(BaseResponse response) {
        super(response);
        sBaseMsgId = response.getLong("s_basemsgid");
        receiptNotify = parseReadNotify(xml);
    }

    /** The first receipt tag of xml, or null. */
    public static MsgReceiptReadNotify parseReadNotify(String xml) {
        if (TextUtils.isEmpty(xml)) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "receipt".equals(parser.getName())) {
                    return readNotify(parser);
                }
            }
        } catch (Exception e) {
            LogUtil.e("ReceiptParser", "parseReadNotify", e);
        }
        return null;
    }

    static MsgReceiptReadNotify readNotify(XmlPullParser parser) {
        MsgReceiptReadNotify notify = new MsgReceiptReadNotify();
        notify.setChatType(getIntAttr(parser, "type"));
        notify.setChatId(getLongAttr(parser, "chat_id"));
        notify.setMsgId2(getLongAttr(parser, "s_msgid2"));
        notify.setsBaseMsgId(getLongAttr(parser, "s_basemsgid"));
        notify.setReader(getLongAttr(parser, "reader"));
        notify.setSender(getLongAttr(parser, "sender"));
        notify.setUnReadCount(getIntAttr(parser, "unread"));
        return notify;
    }
}
