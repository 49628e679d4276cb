/*
 * Copies a group id, its alias group id and the two error texts out of the base response, plus its
 * XML, into fields when constructed.
 */
package com.baidu.hi.bean.response;

public class GroupAliasResponse extends BaseResponse {

    public final String errorMsg;
    public final String errorMsgEn;
    public final long gid;
    public final long aliasGid;

    public GroupAliasResponse(final BaseResponse response) {
        super(response);
        xml = response.getXml();
        gid = response.getLong("gid");
        aliasGid = response.getLong("alias_gid");
        errorMsg = response.getString("error_msg");
        errorMsgEn = response.getString("error_msg_en");
    }
}
