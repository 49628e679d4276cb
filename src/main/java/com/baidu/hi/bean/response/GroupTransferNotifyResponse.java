/*
 * Records a transfer notice. The base message id and chat type come from the base response, and
 * gid and acceptor come from the transfer_notify element of the XML. The XML is cut after its last
 * '>' before parsing.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class GroupTransferNotifyResponse extends BaseResponse {

    public final long baseMsgId;
    public final int chatType;
    public long gid;
    public long acceptor;

    public GroupTransferNotifyResponse(final BaseResponse response) {
        super(response);

        baseMsgId = response.getLong("s_basemsgid");
        chatType = response.getInt("chat_type");

        xml = response.getXml();

        if (!TextUtils.isEmpty(xml)) {
            // Keeps the text only up to and including the last '>'. If there is no '>', the string
            // becomes empty and no element is read.
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            parseTransfer(xml);
        }
    }

    private void parseTransfer(final String xml) {
        final XmlPullParser parser;

        StringReader reader = null;
        try {
            parser = Xml.newPullParser();
            LogUtil.i("GroupTransferNotifyResponse", xml);
            reader = new StringReader(xml);
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    // Only this element's attributes are read; if it appears more than once, the
                    // last one wins.
                    if (("transfer_notify").equals(parser.getName())) {
                        gid = getLongAttr(parser, "gid");
                        acceptor = getLongAttr(parser, "acceptor");
                    }
                    break;
                default:
                    break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupTransferNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
