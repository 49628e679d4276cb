/*
 * Wraps the leave reply and adds nothing beyond what BaseResponse holds.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * multimedia:leave 回包；只看返回码
 */
public class LeaveResponse extends BaseResponse {

	public LeaveResponse(final BaseResponse response) {
		super(response);
	}
}
