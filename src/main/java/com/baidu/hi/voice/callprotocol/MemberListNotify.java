/*
 * Reads a member_action notify. The header fields come from the wrapped response, and the static
 * parseEntities turns each member tag of the body into a ManageEntity with its result code. The
 * constructor then mirrors every entity as a ConferenceMember, so members and manageEntities line
 * up index by index. ManageResponse reuses parseEntities.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * multimedia:member_action_notify 通知：uid 对会议成员做了 action；每个 member 带结果码
 */
public class MemberListNotify extends BaseResponse {

	public final long uid;
	public final long cid;
	public final int confType;
	public final String action;
	public final List<ManageEntity> manageEntities;
	public final List<ConferenceMember> members = new ArrayList<>();

	public MemberListNotify(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		uid = response.getLong("uid");
		cid = response.getLong("cid");
		confType = response.getInt("type");
		action = response.getString("action");
		manageEntities = parseEntities(xml);
		for (ManageEntity entity : manageEntities) {
			// Only imid, phone type and phone are copied; the result code stays on the entity.
			ConferenceMember member = new ConferenceMember();
			member.imid = entity.getImid();
			member.phoneType = entity.getPhoneType();
			member.phoneNumber = entity.getPhone();
			members.add(member);
		}
	}

	/**
	 * Reads the member tags of a member_action body: imid, code, phone_type and phone.
	 */
	static List<ManageEntity> parseEntities(String xml) {
		List<ManageEntity> entities = new ArrayList<>();
		// A null body gives an empty list, never null, so callers can loop over it at once.
		if (xml == null) {
			return entities;
		}
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				if (eventType == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
					entities.add(new ManageEntity(getLongAttr(parser, "imid"), getIntAttr(parser, "code"),
							getIntAttr(parser, "phone_type", -1), parser.getAttributeValue(null, "phone")));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// A parse error is logged, and the entities read before it are still returned.
			LogUtil.e("MultimediaMemberListNotify", "", e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return entities;
	}
}
