/*
 * Reads a member_action reply: action and type come from the header, and the per-member results
 * come from MemberListNotify.parseEntities, which gives an empty list when there is no body.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.voice.entities.ManageEntity;

import java.util.List;

/**
 * multimedia:member_action 回包；281、467、480 时带每个成员的结果
 */
public class ManageResponse extends BaseResponse {

	public final String action;
	public final int confType;
	public final List<ManageEntity> manageEntities;

	public ManageResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		action = response.getString("action");
		confType = response.getInt("type");
		manageEntities = MemberListNotify.parseEntities(xml);
	}
}
