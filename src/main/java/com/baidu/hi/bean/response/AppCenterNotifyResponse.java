/*
 * Wraps a protocol response and turns each notify element of its XML body into a BaseEntity
 * appended to notifies. The constructor copies the log id and the body, then create walks the body
 * once with a pull parser. If the body is null, notifies stays empty. Parse errors are logged, and
 * entities read before the error stay in the list.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.BaseEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppCenterNotifyResponse extends BaseResponse {

    /**
     * Set to true in the constructor and never changed here.
     */
    private final boolean valid;

    public final List<BaseEntity> notifies = new ArrayList<>();

    public AppCenterNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.valid = true;
        this.setLogId(protocolResponse.getLogId());

        this.xml = protocolResponse.getXml();
        if (null != this.xml) {
            this.create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("notify".equals(parser.getName())) {
                            BaseEntity notify = new BaseEntity();
                            // The appid attribute is stored in sendTime, last_update in lastUpdate
                            // and extend_info in groupName.
                            notify.sendTime = this.getLongAttr(parser, "appid");
                            notify.lastUpdate = this.getLongAttr(parser, "last_update");
                            notify.groupName = this.getStringAttr(parser, "extend_info");
                            notifies.add(notify);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("AppCenterNotifyResponse", "", pullParserException);
        } finally {
            // Closing in finally releases the reader whether parsing ends normally or through a
            // caught exception.
            IoUtils.closeQuietly(reader);
        }
    }
}
