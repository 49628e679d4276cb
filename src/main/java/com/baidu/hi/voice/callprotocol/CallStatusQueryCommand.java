/*
 * Builds a query_conf_list request with no body: the paging values time, index and limit go out as
 * string parameters, while uid and memberHolder are kept on the command but not sent.
 */
package com.baidu.hi.voice.callprotocol;

/**
 * multimedia:query_conf_list 请求：分页查询离线期间的会议，每页的结果都收进同一个 memberHolder
 */
public class CallStatusQueryCommand extends MultimediaCommand {

	public final long uid;
	public final long time;
	public final int index;
	public final int limit;
	public final MemberListHolder memberHolder;

	public CallStatusQueryCommand(final long uid, final long time, final int index, final int limit,
								  final MemberListHolder memberHolder) {
		super("query_conf_list");
		this.uid = uid;
		this.time = time;
		this.index = index;
		this.limit = limit;
		this.memberHolder = memberHolder;
		addParam("time", String.valueOf(time));
		addParam("index", String.valueOf(index));
		addParam("limit", String.valueOf(limit));
	}

	@Override
	protected String buildBody() {
		return null;
	}

	/**
	 * Gives the action key: the command prefix and query_conf_list joined by a colon.
	 */
	public static String callStatusQueryAction() {
		return getCommand() + ":" + "query_conf_list";
	}
}
