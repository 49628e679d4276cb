/*
 * Builds a member_action request. The conference ids and the action name go out as parameters, and
 * buildBody writes the members held by the command as a member_set XML body.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * multimedia:member_action 请求：对成员的操作（remove_member、cancel_add、mute、unmute、trans_pstn）
 */
public class MemberActionCommand extends MultimediaCommand {

	/**
	 * The list is kept as given and read only in buildBody, so it must not be null by then.
	 */
	private final List<ConferenceMember> members;

	public MemberActionCommand(final int type, final long id, final long cid, final String sid,
							   final String action, final List<ConferenceMember> members) {
		super("member_action");
		this.members = members;
		addParam("type", String.valueOf(type));
		addParam("id", String.valueOf(id));
		addParam("cid", String.valueOf(cid));
		addParam("sid", sid);
		addParam("action", action);
	}

	@Override
	protected String buildBody() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter xml = new StringWriter();
		try {
			serializer.setOutput(xml);
			serializer.startTag(null, "member_set");
			// For one member with imid 5 and phone 123 of type 1, the body is a member_set with
			// one member tag that has those three attributes.
			for (ConferenceMember member : members) {
				serializer.startTag(null, "member");
				serializer.attribute(null, "imid", String.valueOf(member.imid));
				// phone and phone_type are written only for members that have a number; any other
				// member gets just the imid.
				if (member.phoneNumber != null) {
					serializer.attribute(null, "phone", member.phoneNumber);
					serializer.attribute(null, "phone_type", String.valueOf(member.phoneType));
				}
				serializer.endTag(null, "member");
			}
			serializer.endTag(null, "member_set");
			serializer.endDocument();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// A serializer error is logged, and the text written so far is still returned.
			LogUtil.e("MultimediaMemberActionCommand", "", e);
		}
		return xml.toString();
	}

	public static String memberAction() {
		return getCommand() + ":" + "member_action";
	}

	public static String memberNotifyAction() {
		return memberAction() + "_notify";
	}
}
