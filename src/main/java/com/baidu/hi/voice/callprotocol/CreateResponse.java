/*
 * Turns a generic response into the answer to a create request. The constructor reads the
 * conference type and ring, and reads cid, sid, relay id and upgrade only for codes 200 and 281.
 * It then calls create() to parse the member list from the XML. For any other code those four
 * fields keep Java defaults (0 or null).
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
 * multimedia:create 回包
 */
public class CreateResponse extends BaseResponse {

	public final int confType;
	public final int ring;
	public long cid;
	public String sid;
	/**
	 * Null unless XML is present and the code is 200, 281 or 467; in those cases it is a list,
	 * which is empty when there are no member tags.
	 */
	private List<ConferenceMember> members = null;
	public int relayId;
	public int upgrade;

	public CreateResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		confType = response.getInt("type");
		ring = response.getInt("ring");
		if (code == 200 || code == 281) {
			cid = response.getLong("cid");
			sid = response.getString("sid");
			relayId = response.getInt("relay_id");
			upgrade = response.getInt("upgrade");
		}
		if (xml != null) {
			create();
		}

	}

	/**
	 * @return members
	 */
	public List<ConferenceMember> getMembers() {
		return members;
	}

	private void create() {
		// Code 467 also gets its members parsed, even though its cid and sid were not read in the
		// constructor.
		if (code == 200 || code == 281 || code == 467) {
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
								member.lid = parser.getAttributeValue(null, "lid");
								member.nickname = parser.getAttributeValue(null,"name");
								member.version = parser.getAttributeValue(null,"version");
								member.setState(getIntAttr(parser, "state"));
								member.setCanForwardPstn(getIntAttr(parser, "can_forward_pstn"));
								String phoneType = parser.getAttributeValue(null,"phone_type");
								// phone_type is parsed only when it is numeric, so
								// Integer.parseInt never receives a missing or text value.
								if (StringUtils2.isNumeric(phoneType)) {
									member.phoneType = Integer.parseInt(phoneType);
									member.phoneNumber = parser.getAttributeValue(null, "phone");
								}
								// 1 being called; as a get_member answer reads it, one called with no
								// connection (offline="1") is 100, unless called on a phone
								member.setStatus(getIntAttr(parser, "status"));
								// Example: status 1 with phone_type 2 and offline 1 gives 100.
								// Status 1 with phone_type 1 and a phone number stays 1 whatever
								// offline says.
								if (member.getStatus() == 1 && !(member.phoneType == 1 && StringUtils2.isNotEmpty(member.phoneNumber))
										&& getIntAttr(parser, "offline") == 1) {
									member.setStatus(100);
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
			} catch (XmlPullParserException | IOException e) {
				// Errors are logged, and members added before the error remain in the list.
				LogUtil.e("MultimediaCreateResponse", "", e);
			} finally {
				IoUtils.closeQuietly(stringReader);
			}
		}
	}
}
