/*
 * Builds the query_usrconf request, which has no body, and the action string that names its reply.
 */
package com.baidu.hi.voice.callprotocol;

/**
 * multimedia:query_usrconf 请求：查询本人当前所在的会议
 */
public class UserConfQuery extends MultimediaCommand {

	public UserConfQuery() {
		super("query_usrconf");
	}

	@Override
	protected String buildBody() {
		return null;
	}

	public static String userConfQueryAction() {
		return getCommand() + ":" + "query_usrconf";
	}
}
