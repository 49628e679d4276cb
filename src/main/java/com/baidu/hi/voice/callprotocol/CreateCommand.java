/*
 * Builds the multimedia create request for a call or a conference. Each constructor stores its
 * values and then calls addParams, which turns them into request parameters; phone and vhbox peers
 * add extra parameters. When type is 0, buildBody also writes an XML body holding the conference
 * name and the member list. The static helpers supply the create action names.
 */
package com.baidu.hi.voice.callprotocol;

import android.text.TextUtils;

import com.baidu.hi.xml.HiXmlSerializer;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * multimedia:create 请求
 */
public class CreateCommand extends MultimediaCommand {

	private final int mediaType;
	private final int mediaDirection;
	private final int codecType;
	public final int type;
	public final long id;
	private final String confName;
	// 会议名称
	private final int ring;

	private String callNumber;
	public List<ConferenceMember> members;
	public ConferenceMember peer;

	public CreateCommand(final int mediaType, final int mediaDirection,
			final int codecType, final int type, final long id,
			final String confName, final ConferenceMember peer, final int ring) {

		super("create");

		this.mediaType = mediaType;
		this.mediaDirection = mediaDirection;
		this.codecType = codecType;
		this.type = type;
		this.id = id;
		this.confName = confName;
		this.ring = ring;
		this.peer = peer;
		// peer is set before addParams so that its phone and vhbox parameters are included;
		// callNumber is still null here, so this constructor sends no call_number from it.
		addParams();
	}

	public CreateCommand(final int mediaType, final int mediaDirection,
			final int codecType, final int type, final long id,
			final String confName, final ConferenceMember peer, final int ring,
			String callNumber) {

		super("create");

		this.mediaType = mediaType;
		this.mediaDirection = mediaDirection;
		this.codecType = codecType;
		this.type = type;
		this.id = id;
		this.confName = confName;
		this.ring = ring;
		this.peer = peer;
		// callNumber must be assigned before addParams runs, because addParams adds call_type 2
		// and call_number only when callNumber is non-empty.
		this.callNumber = callNumber;
		addParams();
	}

	public CreateCommand(final int mediaType, final int mediaDirection,
			final int codecType, final int type, final long id,
			final String confName, final List<ConferenceMember> members,
			final int ring, int orderConf) {

		super("create");

		this.mediaType = mediaType;
		this.mediaDirection = mediaDirection;
		this.codecType = codecType;
		this.type = type;
		this.id = id;
		this.confName = confName;
		this.members = members;
		this.ring = ring;
		// orderConf is set before addParams reads it. The other two constructors leave it at 0, so
		// with type 0 they send order_conf=0.
		this.orderConf = orderConf;

		addParams();
	}

	public int orderConf;

	private void addParams() {
		addParam("media_type", String.valueOf(mediaType));
		addParam("media_dire", String.valueOf(mediaDirection));
		addParam("codec_type", String.valueOf(codecType));
		addParam("type", String.valueOf(type));
		addParam("id", String.valueOf(id));
		addParam("ring", String.valueOf(ring));

		if (!TextUtils.isEmpty(callNumber)) {
			addParam("call_type", "2");
			addParam("call_number", callNumber);
		}

		// Example: type 0 with orderConf 3 adds order_conf=3, while any non-zero type sends no
		// order_conf.
		if (type == 0) {
			addParam("order_conf", String.valueOf(orderConf));
		}

		// This check runs after the callNumber branch. When both a call number and a phone peer
		// are given, call_type and call_number are each passed to addParam twice, first with 2 and
		// then with 1.
		if (peer != null && peer.isPhoneMember()) {
			addParam("call_type", "1");
			addParam("call_number", peer.phoneNumber);
		}
		// A vhbox peer, matched case-insensitively, sends its plat, its imid as device_id, its
		// room id and its display name.
		if (peer != null && "vhbox".equalsIgnoreCase(peer.plat)) {
			addParam("peer_plat", peer.plat);
			addParam("device_id", String.valueOf(peer.imid));
			addParam("room_id", String.valueOf(peer.getRoomIdXp()));
			addParam("display_name", peer.getDisplayName());
		}
	}

	@Override
	protected String buildBody() {

		// 只有 type 为 0 时才带 body
		if (type != 0) {
			return null;
		}

		XmlSerializer serializer = new HiXmlSerializer();
		final StringWriter stringWriter = new StringWriter();

		try {

			serializer.setOutput(stringWriter);

			serializer.startTag(null, "create_multimedia");

			serializer.startTag(null, "media_info");
			serializer.attribute(null, "conf_name", confName);
			serializer.endTag(null, "media_info");

			// A null or empty member list leaves out member_set entirely, so only media_info
			// appears inside create_multimedia.
			if (members != null && members.size() > 0) {
				serializer.startTag(null, "member_set");
				for (final ConferenceMember member : members) {
					serializer.startTag(null, "member");
					serializer.attribute(null, "imid", String.valueOf(member.imid));

					if (member.isPhoneMember()) {
						serializer.attribute(null, "call_type", "1");
						serializer.attribute(null, "call_number", member.phoneNumber);
					}
					if ("vhbox".equalsIgnoreCase(member.plat)) {
						serializer.attribute(null, "plat", member.plat);
						serializer.attribute(null, "device_id", String.valueOf(member.imid));
						serializer.attribute(null, "room_id", String.valueOf(member.getRoomIdXp()));
						serializer.attribute(null, "display_name", String.valueOf(member.getDisplayName()));
					}
					serializer.endTag(null, "member");
				}
				serializer.endTag(null, "member_set");
			}

			serializer.endTag(null, "create_multimedia");

			serializer.endDocument();

		} catch (IllegalArgumentException | IOException | IllegalStateException e) {
			// On a serializer error the exception is logged and the text written so far is
			// returned.
			LogUtil.e("MultimediaCreateCommand", "", e);
		}
		return stringWriter.toString();

	}

	public static String createAction() {
		return getCommand() + ":" + "create";
	}

	public static String createNotifyAction() {
		return createAction() + "_notify";
	}
}
