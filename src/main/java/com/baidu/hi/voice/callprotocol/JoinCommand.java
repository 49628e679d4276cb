/*
 * Builds the join request. The constructor copies id, cid and the conference key (sent as sid) out
 * of the given CallSession, together with the media settings. addParams sends them all as
 * parameters with no body, and the static helpers give the join action names.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;

public class JoinCommand extends MultimediaCommand {

	private final int mediaType;
	private final int mediaDirection;
	private final int codecType;

	private final int confType;
	private final long id;
	private final long cid;
	private final boolean keepAlive;
	private final String sid;

	public JoinCommand(final int mediaType, final int mediaDirection,
                       final int codecType, final int confType, final CallSession session,
                       final boolean keepAlive) {

		super("join");

		this.mediaType = mediaType;
		this.mediaDirection = mediaDirection;
		this.codecType = codecType;
		this.confType = confType;
		// The session must be non-null. Its values are read once here, so any later change to the
		// session does not reach this command.
		this.id = session.getId();
		this.cid = session.getCid();
		this.keepAlive = keepAlive;
		this.sid = session.getConfKey();

		addParams();
	}

	private void addParams() {
		addParam("type", String.valueOf(confType));
		addParam("id", String.valueOf(id));
		addParam("cid", String.valueOf(cid));
		addParam("media_type", String.valueOf(mediaType));
		addParam("media_dire", String.valueOf(mediaDirection));
		addParam("codec_type", String.valueOf(codecType));
		addParam("keepalive", keepAlive ? "1" : "0");
		addParam("sid", sid);
	}

	// other body parameters
	@Override
	protected String buildBody() {
		return null;
	}

	public static String joinAction() {
		return getCommand() + ":" + "join";
	}

	public static String joinNotifyAction() {
		return joinAction() + "_notify";
	}
}
