/*
 * Turns a generic response into a get_member answer. For code 200 the constructor reads timestamp,
 * cid, status and upgrade, then create() walks the XML to build the member list. While doing so it
 * marks the creator and adjusts each member's status from the cancel_add, phone and offline
 * attributes. For any other code the values keep Java defaults, and members and creator stay null.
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

public class GetMemberResponse extends BaseResponse {
	public long timestamp;
	private long cid;
	private int status;
	private int upgrade;

	public GetMemberResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		if (code == 200) {
			timestamp = response.getLong("timestamp");
			cid = response.getLong("cid");
			status = response.getInt("status");
			upgrade = response.getInt("upgrade");
		}
		if (xml != null) {
			create();
		}

	}

	private List<ConferenceMember> members = null;

	/**
	 * @return members
	 */
	public List<ConferenceMember> getMembers() {
		return members;
	}

	private ConferenceMember creator;

	/**@return creator */
	public ConferenceMember getCreator() {
		return this.creator;
	}

	private void create() {
		if (code == 200) {
			members = new ArrayList<ConferenceMember>();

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
								ConferenceMember member = new ConferenceMember();
								member.imid = getLongAttr(parser, "imid");
								member.lid = parser.getAttributeValue(null,
										"lid");
								member.nickname = parser.getAttributeValue(
										null, "name");
								member.setStatus(getIntAttr(parser, "status"));
								member.scene = parser.getAttributeValue(null,
										"scene");

								member.phoneType = getIntAttr(parser,"phone_type", -1);
								member.phoneNumber = parser.getAttributeValue(null, "phone");
								member.version = parser.getAttributeValue(null,"version");
								member.setMute(getIntAttr(parser, "mute"));// 语音会议禁言

								// The member is added before its status is adjusted below; the
								// list holds the same object, so the later changes still show in
								// it.
								members.add(member);
								// When several members carry creator="1", the last one read
								// becomes creator.
								final int creator = getIntAttr(parser,"creator");
								if (creator == 1) {
									this.creator = member;
								}
								// Example: status 1 with cancel_add 1 becomes 1000, and the
								// offline check below then no longer applies because the status is
								// no longer 1.
								if (member.getStatus() == 1) {
									final int cancel = getIntAttr(parser,"cancel_add");
									if (cancel == 1) {
										member.setStatus(1000);
									}
								}
								// 状态仍为 1 时，根据电话和 offline 属性修正状态
								if (member.getStatus() == 1) {
									// A phone member (phone_type 1 with a number) keeps status 1
									// even when offline is 1; any other member with offline 1
									// becomes 100.
									if (member.phoneType == 1 && StringUtils2.isNotEmpty(member.phoneNumber)) {
										member.setStatus(1);
									} else {
										final int offline = getIntAttr(parser,"offline");
										if (offline == 1) {
											member.setStatus(100);
										}
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;
					}

				}
			} catch (XmlPullParserException | IOException e) {
				// Errors are logged, and members parsed before the error are kept.
				LogUtil.e("MultimediaGetMemberResponse", "", e);
			} finally {
				IoUtils.closeQuietly(stringReader);
			}
		}
	}
}
