/*
 * Builds a leave request that sends everything as parameters and has no body. sid is sent but not
 * kept as a field.
 */
package com.baidu.hi.voice.callprotocol;

/**
 * multimedia:leave 请求：离开（挂断）会议
 */
public class HangupCommand extends MultimediaCommand {

	public final int type;
	public final long id;
	public final long cid;
	public final int reason;

	public HangupCommand(final int type, final long id, final long cid, final String sid,
						 final int reason, final boolean isTransfer) {
		super("leave");
		this.type = type;
		this.id = id;
		this.cid = cid;
		this.reason = reason;
		// The numeric values go out as decimal strings from String.valueOf.
		addParam("type", String.valueOf(type));
		addParam("id", String.valueOf(id));
		addParam("cid", String.valueOf(cid));
		addParam("sid", sid);
		addParam("reason", String.valueOf(reason));
		// A hangup that hands the call over to another device is sent with scene transfer.
		addParam("scene", isTransfer ? "transfer" : "default");
	}

	@Override
	protected String buildBody() {
		return null;
	}

	public static String hangupAction() {
		return getCommand() + ":" + "leave";
	}

	/**
	 * Appends _notify to the leave action key, which gives the key of the matching notify.
	 */
	public static String hangupNotifyAction() {
		return hangupAction() + "_notify";
	}
}
