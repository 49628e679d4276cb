/*
 * Turns a generic response into a join answer; cid, sid and relay id are read only for code 200
 * and otherwise stay 0, null and 0.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * multimedia:join 回包
 */
public class JoinResponse extends BaseResponse {

	public final int confType;
	public long cid;
	public String sid;
	public int relayId;

	public JoinResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		confType = response.getInt("type");
		if (code == 200) {
			cid = response.getLong("cid");
			sid = response.getString("sid");
			relayId = response.getInt("relay_id");
		}
	}
}
