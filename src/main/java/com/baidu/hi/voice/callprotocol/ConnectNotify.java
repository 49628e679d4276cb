/*
 * Wraps a leave notify as named header fields read once in the constructor. The XML body is copied
 * but not parsed here.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * multimedia:leave_notify 通知：某个成员离开了会议；从 pstn 端口离开时带 description 和 title
 */
public class ConnectNotify extends BaseResponse {

	public final long baseMsgId;
	public final long uid;
	public final int confType;
	public final long id;
	public final long cid;
	public final int reason;
	public final String plat;
	public final int priority;
	public final boolean keepAlive;
	public final String sessionId;
	public final String scene;
	public final String description;
	public final String title;

	public ConnectNotify(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		baseMsgId = response.getLong("s_basemsgid");
		uid = response.getLong("uid");
		confType = response.getInt("type");
		id = response.getLong("id");
		cid = response.getLong("cid");
		reason = response.getInt("reason");
		// Only plat defaults to an empty string; the other strings come from the one-argument
		// getter.
		plat = response.getString("plat", "");
		priority = response.getInt("alive_num");
		// keepAlive is true only when the keepalive field equals 1; any other value gives false.
		keepAlive = response.getInt("keepalive") == 1;
		sessionId = response.getString("sid");
		scene = response.getString("scene");
		description = response.getString("description");
		title = response.getString("title");
	}
}
