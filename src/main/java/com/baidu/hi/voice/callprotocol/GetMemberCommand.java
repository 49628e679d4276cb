/*
 * Builds the get_member request that pages through a conference's members. The constructor stores
 * the conference identifiers along with a start index, a page size and a timestamp. addParams
 * sends all of them as parameters, so buildBody gives no body.
 */
package com.baidu.hi.voice.callprotocol;

/**
 * multimedia:get_member 请求
 */
public class GetMemberCommand extends MultimediaCommand {

	public final int confType;
	public final long id;
	private final long cid;
	private final String sid;

	private final int startIndex;
	private final int pageSize;
	/**
	 * timestamp is public and also sent as a parameter; GetMemberResponse reads a timestamp back
	 * on code 200.
	 */
	public final long timestamp;

	public GetMemberCommand(final int confType, final long id,
							final long cid, final String sid, final int startIndex,
							final int pageSize, final long timestamp) {

		super("get_member");

		this.confType = confType;
		this.id = id;
		this.cid = cid;
		this.sid = sid;
		this.startIndex = startIndex;
		this.pageSize = pageSize;
		this.timestamp = timestamp;

		addParams();
	}

	private void addParams() {
		addParam("type", String.valueOf(confType));
		addParam("id", String.valueOf(id));
		addParam("cid", String.valueOf(cid));
		addParam("start_idx", String.valueOf(startIndex));
		addParam("page_size", String.valueOf(pageSize));
		addParam("timestamp", String.valueOf(timestamp));
		addParam("sid", String.valueOf(sid));
	}

	// other body parameters
	@Override
	protected String buildBody() {
		return null;
	}

	public static String getMemberAction() {
		return getCommand() + ":" + "get_member";
	}
}
