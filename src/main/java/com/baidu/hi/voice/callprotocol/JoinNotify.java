/*
 * Turns a generic response into a join notification. The constructor reads the sender, the
 * conference ids and the platform, then create() scans the XML body for the member who joined and
 * fills member from that tag's attributes.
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
 * multimedia:join_notify 通知；scene 缺省时为 default
 */
public class JoinNotify extends BaseResponse {

	public final long baseMsgId;
	public final long uid;
	public final int confType;
	public final long id;
	public final long cid;
	public final String plat;
	public final String scene;

	/**
	 * Null when there is no XML or no member tag. If the XML has several member tags the last one
	 * wins, because each tag replaces the previous object.
	 */
	public ConferenceMember member;

	public JoinNotify(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		baseMsgId = response.getLong("s_basemsgid");
		uid = response.getLong("uid");
		confType = response.getInt("type");
		id = response.getLong("id");
		cid = response.getLong("cid");
		plat = response.getString("plat");
		String temp = response.getString("scene");
		scene = temp==null?"default":temp;
		if (xml != null) {
			create();
		}
	}

	private void create() {
		XmlPullParser parser = Xml.newPullParser();
		StringReader stringReader = new StringReader(xml);
		try {
			parser.setInput(stringReader);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("member".equals(parser.getName())) {
						member = new ConferenceMember();
						member.imid = getLongAttr(parser,"imid");
						member.lid = parser.getAttributeValue(null,"lid");
						member.nickname = parser.getAttributeValue(null,"name");
						// phone_type falls back to -1 when it is absent; the header plat is not
						// copied onto the member here.
						member.phoneType = getIntAttr(parser,"phone_type", -1);
						member.phoneNumber = parser.getAttributeValue(null,"phone");
						member.version = parser.getAttributeValue(null,"version");
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				}

			}
		} catch (XmlPullParserException | IOException e) {
			// Parse errors are logged, and a member assigned before the error is kept.
			LogUtil.e("MultimediaJoinNotify", "", e);
		} finally {
			IoUtils.closeQuietly(stringReader);
		}
	}
}
