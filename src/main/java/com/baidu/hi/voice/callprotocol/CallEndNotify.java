/*
 * Turns a generic response into a notify about one member. The constructor copies the header
 * fields it needs from the wrapped response. Then, when the packet has an XML body, create walks
 * it with a pull parser and fills member from the member tag.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * multimedia:reject_notify 通知：被叫拒接；member 是拒接的成员
 */
public class CallEndNotify extends BaseResponse {

	public final long baseMsgId;
	public final long uid;
	public final int confType;
	public final long id;
	public final long cid;
	public final int reason;
	public final String plat;
	public final String sessionId;
	public final String sourceId;
	public final String sourceName;

	public ConferenceMember member;

	public CallEndNotify(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		baseMsgId = response.getLong("s_basemsgid");
		uid = response.getLong("uid");
		confType = response.getInt("type");
		id = response.getLong("id");
		cid = response.getLong("cid");
		reason = response.getInt("reason");
		// Only plat is given a fallback, an empty string. The other strings use the one-argument
		// getter.
		plat = response.getString("plat", "");
		sessionId = response.getString("sid");
		sourceId = response.getString("source_id");
		sourceName = response.getString("source_name");
		// member stays null when there is no body or the body has no member tag.
		if (xml != null) {
			create();
		}
	}

	private void create() {
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// Each member tag builds a new object, so when there are several tags the last one
				// is kept.
				if (eventType == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
					member = new ConferenceMember();
					member.imid = getLongAttr(parser, "imid");
					member.lid = parser.getAttributeValue(null, "lid");
					member.nickname = parser.getAttributeValue(null, "name");
					member.setState(getIntAttr(parser, "state"));
					// -1 is passed as the fallback for phone_type.
					member.phoneType = getIntAttr(parser, "phone_type", -1);
					member.phoneNumber = parser.getAttributeValue(null, "phone");
					member.version = parser.getAttributeValue(null, "version");
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// A malformed body is logged and parsing stops. member keeps whatever the last member
			// tag read before the error set.
			LogUtil.e("MultimediaCallEndNotify", "", e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
