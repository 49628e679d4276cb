/*
 * Wraps a generic response as a cancel answer, copying its XML and reading reason and cid once in
 * the constructor.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

public class CancelResponse extends BaseResponse {

	public final int reason;
	public final long cid;

	public CancelResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		reason = response.getInt("reason");
		cid = response.getLong("cid");
	}
}
