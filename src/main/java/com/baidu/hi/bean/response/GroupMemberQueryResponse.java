/*
 * Keeps the protocol response and its XML body as given, without parsing anything.
 */
package com.baidu.hi.bean.response;

public class GroupMemberQueryResponse
        extends BaseResponse {

    public GroupMemberQueryResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
    }
}
