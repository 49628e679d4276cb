/*
 * Turns a generic response into a create notification. The constructor first reads scalar values
 * such as the ids, ring, call type and upgrade flag from the response. Then, when XML is present,
 * create() walks the XML once to fill the inviter and the member list. The plat value read earlier
 * is copied only onto the inviter, so it has to be assigned before create() runs. Parse errors are
 * logged and leave whatever was built up to that point.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * multimedia:create_notify 通知
 */
public class ConferenceCreateNotify extends BaseResponse {

	public final long baseMsgId;
	public final long uid;
	public final int confType;
	public final long id;
	public final long cid;
	public final String sid;
	private final String plat;
	public final int ring;
	public final int callType;
	public final int upgrade;

	public ConferenceCreateNotify(final BaseResponse response) {
		super(response);

		xml = response.getXml();
		baseMsgId = response.getLong("s_basemsgid");
		uid = response.getLong("uid");
		confType = response.getInt("type");
		id = response.getLong("id");
		// sid falls back to an empty string and call_type to -1 when they are absent; the other
		// values use the getters' own defaults.
		sid = response.getString("sid", "");
		cid = response.getLong("cid");
		ring = response.getInt("ring");
		plat = response.getString("plat");
		callType = response.getInt("call_type", -1);
		upgrade = response.getInt("upgrade");
		if (xml != null) {
			create();
		}
	}

	/**
	 * Stays null when the XML has no inviter tag. The null initializer on members below runs
	 * before the constructor body, so it does not reset the list that create() builds; members is
	 * null only when there is no XML.
	 */
	public ConferenceMember inviter;
	// 邀请人
	public List<ConferenceMember> members = null;
	// 被邀请人列表

	private void create() {

		XmlPullParser parser = Xml.newPullParser();
		StringReader stringReader = new StringReader(xml);

		// The list is created before parsing, so a body without member tags gives an empty list
		// rather than null.
		members = new ArrayList<ConferenceMember>();

		try {
			parser.setInput(stringReader);

			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if ("inviter".equals(parser.getName())) {
						inviter = new ConferenceMember();
						inviter.imid = getLongAttr(parser, "imid");
						inviter.lid = parser.getAttributeValue(null, "lid");
						inviter.nickname = parser.getAttributeValue(null,
								"name");
						inviter.phoneType = getIntAttr(parser,
								"phone_type", -1);
						inviter.phoneNumber = parser.getAttributeValue(null,
								"phone");
						inviter.plat = plat;
						inviter.version = parser.getAttributeValue(null,
								"version");
					}
					if ("member".equals(parser.getName())) {

						final ConferenceMember member = new ConferenceMember();

						member.imid = getLongAttr(parser, "imid");
						member.lid = parser.getAttributeValue(null, "lid");
						member.nickname = parser.getAttributeValue(null, "name");
						member.setState(getIntAttr(parser, "state"));
						member.version = parser.getAttributeValue(null,
								"version");

						// phone_type and phone are taken only when phone_type passes the numeric
						// check, so Integer.parseInt never sees a missing or text value; otherwise
						// the member keeps its default phone fields.
						final String phoneType = parser.getAttributeValue(null,
								"phone_type");
						if (StringUtils2.isNumeric(phoneType)) {
							member.phoneType = Integer.parseInt(phoneType);
							member.phoneNumber = parser.getAttributeValue(null,
									"phone");
						}

						members.add(member);
					}
					break;

				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}
			}
		} catch (final XmlPullParserException | IOException e) {
			LogUtil.e("MultimediaCreateConferenceNotify", "", e);
		} finally {
			IoUtils.closeQuietly(stringReader);
		}
	}
}
