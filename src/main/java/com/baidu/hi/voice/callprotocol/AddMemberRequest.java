/*
 * Builds the outgoing add_member multimedia command. The constructor stores the target conference
 * (type, id, cid, session id) and the members to invite, picks the scene "transfer" or "default"
 * from isTransfer, and registers these values as parameters. buildBody() serializes the members
 * into an add_member XML element. The static helpers give the command names used for the request
 * and its notify counterpart.
 */
package com.baidu.hi.voice.callprotocol;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class AddMemberRequest extends MultimediaCommand {

	private final int type;

	private final String sessionId;

	private final String scene;

	private final long id;

	private final long cid;

	public final List<ConferenceMember> members;

	public AddMemberRequest(int type, long id, long cid, String sessionId,
							List<ConferenceMember> members, boolean isTransfer) {
		super("add_member");
		this.type = type;
		this.id = id;
		this.cid = cid;
		this.sessionId = sessionId;
		this.scene = isTransfer ? "transfer" : "default";
		this.members = members;
		// addParams reads the fields, so it has to run after all of them are assigned.
		addParams();
	}

	private void addParams() {
		addParam("type", String.valueOf(type));
		addParam("id", String.valueOf(id));
		addParam("cid", String.valueOf(cid));
		addParam("scene", this.scene);
		addParam("sid", this.sessionId);
	}

	@Override
	protected String buildBody() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter xml = new StringWriter();
		try {
			xmlSerializer.setOutput(xml);
			xmlSerializer.startTag(null, "add_member");
			// A null list yields an empty add_member element rather than an error.
			if (members != null) {
				for (ConferenceMember member : members) {
					xmlSerializer.startTag(null, "member");
					xmlSerializer.attribute(null, "imid",
							String.valueOf(member.imid));
					if (member.isPhoneMember()) {
						// This writes into the caller's member object, so building the body sets
						// phoneType to 1 on the shared instance.
						member.phoneType = 1;
						xmlSerializer.attribute(null, "call_type",
								String.valueOf(1));
						xmlSerializer.attribute(null, "call_number",
								member.phoneNumber);
					}
					if ("vhbox".equalsIgnoreCase(member.plat)) {
						xmlSerializer.attribute(null, "plat", member.plat);
						// For a vhbox member the imid is reused as device_id.
						xmlSerializer.attribute(null, "device_id",
								String.valueOf(member.imid));
						xmlSerializer.attribute(null, "room_id",
								String.valueOf(member.getRoomIdXp()));
						xmlSerializer.attribute(null, "display_name",
								String.valueOf(member.getDisplayName()));
					}
					xmlSerializer.endTag(null, "member");
				}
			}
			xmlSerializer
					.endTag(null, "add_member");
			xmlSerializer.endDocument();
		} catch (IllegalArgumentException | IOException | IllegalStateException e) {
			LogUtil.e("MultimediaAddMemberRequest", "", e);
		}
		// If serialization throws, the error is only logged and whatever was written so far is
		// returned.
		return xml.toString();
	}

    public static String getAddMemberCommand() {
	    return MultimediaCommand.getCommand() + ":add_member";
    }

	public static String getAddMemberNotifyCommand() {
		// Appends "_notify" to the add-member name, so a base command C yields
		// C:add_member_notify.
		return getAddMemberCommand() + "_notify";
	}
}
