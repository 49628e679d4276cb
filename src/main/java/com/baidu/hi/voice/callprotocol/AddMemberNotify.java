/*
 * Wraps a multimedia add-member notification. The constructor first copies header fields (message
 * id, uid, type, id, cid, plat, sid, scene, upgrade) from a parsed BaseResponse. If the response
 * carries an XML body, create() then pull-parses it into an inviter, a members list and a peers
 * list. The header must be read first because create() copies the plat value onto the inviter.
 * With no body, members, peers and inviter all stay null. If parsing fails midway, entries read
 * before the error are kept and the error is only logged.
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

public class AddMemberNotify extends BaseResponse {

	public final long baseMsgId;

	public final long uid;

	public final int confType;

	public final long id;

	public final String sessionId;

	public final String scene;

	public final long cid;

	/**
	 * Null until create() runs, so callers must handle null when the notification had no XML body.
	 */
	public List<ConferenceMember> members = null;

	private final String plat;

	public List<ConferenceMember> peers;

	public final int upgrade;

	public ConferenceMember inviter;

	public AddMemberNotify(BaseResponse response) {
		super(response);
        xml = response.getXml();
		baseMsgId = response.getLong("s_basemsgid");
		uid = response.getLong("uid");
		confType = response.getInt("type");
		id = response.getLong("id");
		cid = response.getLong("cid");
		plat = response.getString("plat");
		sessionId = response.getString("sid");
		// A missing scene header falls back to the literal "default".
		scene = response.getString("scene") == null ? "default"
				: response.getString("scene");
		upgrade = response.getInt("upgrade");
		// plat is already assigned at this point, which create() relies on when it fills
		// inviter.plat.
		if (xml != null) {
			create();
		}
	}

	private void create() {
		members = new ArrayList<>();
        peers = new ArrayList<>();
		XmlPullParser xmlPullParser = Xml.newPullParser();
		StringReader content = new StringReader(xml);
		try {
			xmlPullParser.setInput(content);
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Only the inviter takes the header-level plat value; member and peer entries
					// are not given a plat here.
					if ("inviter".equals(xmlPullParser.getName())) {
						inviter = new ConferenceMember();
						inviter.imid = getLongAttr(xmlPullParser, "imid");
						inviter.lid = xmlPullParser.getAttributeValue(null,
								"lid");
						inviter.nickname = xmlPullParser.getAttributeValue(null,
								"name");
						inviter.phoneType = getIntAttr(xmlPullParser, "phone_type",
								-1);
						inviter.phoneNumber = xmlPullParser.getAttributeValue(
								null, "phone");
						inviter.plat = plat;
						inviter.version = xmlPullParser.getAttributeValue(null,"version");
					}
					if ("member".equals(xmlPullParser.getName())) {
						ConferenceMember member = new ConferenceMember();
						member.imid = getLongAttr(xmlPullParser, "imid");
						member.lid = xmlPullParser.getAttributeValue(null,
								"lid");
						member.nickname = xmlPullParser.getAttributeValue(null,
								"name");
						// Member entries also carry a state attribute, and a member with the same
						// imid as the inviter is still added.
						member.setState(getIntAttr(xmlPullParser, "state"));
						member.phoneType = getIntAttr(xmlPullParser, "phone_type",
								-1);
						member.phoneNumber = xmlPullParser.getAttributeValue(
								null, "phone");
						member.version = xmlPullParser.getAttributeValue(null,"version");
						members.add(member);
					}

                    // Peer entries are parsed like members but are filtered against the inviter.
                    // The imid check only sees an inviter element that came earlier in the
                    // document, so while no inviter has been parsed every peer is kept.
                    if ("peer".equals(xmlPullParser.getName())) {
                        ConferenceMember member = new ConferenceMember();
                        member.imid = getLongAttr(xmlPullParser, "imid");
                        member.lid = xmlPullParser.getAttributeValue(null,
                                "lid");
                        member.nickname = xmlPullParser.getAttributeValue(null,
                                "name");
                        member.setState(getIntAttr(xmlPullParser, "state"));
                        member.phoneType = getIntAttr(xmlPullParser, "phone_type",
                                -1);
                        member.phoneNumber = xmlPullParser.getAttributeValue(
                                null, "phone");
                        member.version = xmlPullParser.getAttributeValue(null,"version");
                        // the inviter is not listed among the peers
                        if (inviter == null || member.imid != inviter.imid) {
                            peers.add(member);
                        }
                    }
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			LogUtil.e("MultimediaAddMemberNotify", "", e);
		} finally {
			IoUtils.closeQuietly(content);
		}
	}

}
