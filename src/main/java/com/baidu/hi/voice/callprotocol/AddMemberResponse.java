/*
 * Wraps the server's reply to add_member. The constructor reads scene (defaulting to "default"),
 * type and upgrade from the base response. create() then parses the member elements of the XML
 * body into a list that getMembers() exposes. That list is built only when a body exists and the
 * result code is 281 or 467; in every other case getMembers() returns null.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AddMemberResponse extends BaseResponse {

	private final int confType;

	private List<ConferenceMember> members = null;

	public final String scene;

	public final int upgrade;

	public AddMemberResponse(BaseResponse response) {
		super(response);
		xml = response.getXml();
		String sceneValue = response.getString("scene");
		scene = sceneValue == null ? "default" : sceneValue;
		confType = response.getInt("type");
		upgrade = response.getInt("upgrade");
		if (xml != null) {
			create();
		}
	}

	public List<ConferenceMember> getMembers() {
		return members;
	}

	private void create() {
		// the member list is only parsed for these result codes
		if (code != 281 && code != 467) {
			return;
		}
		members = new ArrayList<>();
		XmlPullParser xmlPullParser = Xml.newPullParser();
		StringReader content = new StringReader(xml);
		try {
		    xmlPullParser.setInput(content);
		    int eventType = xmlPullParser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        switch (eventType) {
			case XmlPullParser.START_TAG:
			    if ("member".equals(xmlPullParser.getName())) {
				ConferenceMember member = new ConferenceMember();
				// Only imid, version, phone, phone_type and state are read; lid and name are not
				// taken from this reply.
				member.imid = getLongAttr(xmlPullParser, "imid");
				member.version = xmlPullParser.getAttributeValue(null,
					"version");
				member.phoneNumber = xmlPullParser.getAttributeValue(null,
					"phone");
				member.phoneType = getIntAttr(xmlPullParser, "phone_type",
					-1);
				member.setState(getIntAttr(xmlPullParser, "state"));
				members.add(member);
			    }
			    break;
			default:
			    break;
				}
		    eventType = xmlPullParser.next();
		}
		} catch (XmlPullParserException | IOException e) {
			// A parse error is logged, and members parsed before it stay in the list.
			LogUtil.e("MultiMediaAddMemberResponse", "", e);
		} finally {
			IoUtils.closeQuietly(content);
		}
	}
}
