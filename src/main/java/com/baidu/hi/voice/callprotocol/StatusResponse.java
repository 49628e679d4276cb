/*
 * Turns a query_usrconf reply into the user's uid, a status value and a list of Conference objects
 * with their members. The constructor reads uid and status from the base response's header values.
 * Only when the code is 200 and a body exists does it run create(), which walks the XML with a
 * pull parser. Each conf element starts a new Conference, and the member and self elements that
 * follow attach to it, so the order of elements in the body decides which conference a member
 * joins.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.Conference;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * multimedia:query_usrconf 回包：本人所在的会议（status 0 空闲，1 通话中，3 无权限）。
 * 每个 conf 带其成员；self 是本人在该会议里的终端，记为 ownMember
 */
public class StatusResponse extends BaseResponse {

	public final long uid;
	public final int status;
	public final List<Conference> conferences = new ArrayList<>();

	public StatusResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		uid = response.getLong("uid");
		status = response.getInt("status");
		// A non-200 reply or one without a body leaves conferences empty, though uid and status
		// are still set.
		if (code == 200 && xml != null) {
			create();
		}
	}

	private void create() {
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			Conference conf = null;
			// Only start tags are handled; text, end tags and other events are skipped until
			// END_DOCUMENT ends the loop.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if ("conf".equals(name)) {
					// This becomes the current conference for every member and self element up to
					// the next conf tag.
					conf = new Conference();
					conf.cid = getLongAttr(parser, "cid");
					conf.id = getLongAttr(parser, "id");
					conf.confType = CallSession.ConfType.fromValue(getIntAttr(parser, "type"));
					conf.confKey = parser.getAttributeValue(null, "sid");
					conf.confState = getIntAttr(parser, "state");
					conf.upgrade = getIntAttr(parser, "upgrade");
					conferences.add(conf);
				} else if (conf != null && ("member".equals(name) || "self".equals(name))) {
					ConferenceMember member = new ConferenceMember();
					// A self element takes its imid from the response's uid instead of an imid
					// attribute.
					member.imid = "self".equals(name) ? uid : getLongAttr(parser, "imid");
					member.lid = parser.getAttributeValue(null, "lid");
					member.nickname = parser.getAttributeValue(null, "name");
					member.plat = parser.getAttributeValue(null, "plat");
					member.setState(getIntAttr(parser, "state"));
					// A missing phone_type is read with -1 as the third argument, which is the
					// same as the field's initial value.
					member.phoneType = getIntAttr(parser, "phone_type", -1);
					member.phoneNumber = parser.getAttributeValue(null, "phone");
					if ("self".equals(name)) {
						conf.ownMember = member;
					} else {
						conf.members.add(member);
						// If several members differ from uid, peer ends up as the last of them; if
						// none does, peer stays null.
						if (member.imid != uid) {
							conf.peer = member;
						}
					}
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// A parse error stops the walk, and it is logged here. Conferences read before the
			// error stay in the list.
			LogUtil.e("MultimediaStatusResponse", "", e);
		} finally {
			// Runs on success and on error, so the reader is closed in both cases.
			IoUtils.closeQuietly(reader);
		}
	}
}
