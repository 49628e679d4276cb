/*
 * Copies the protocol response and its XML body; no fields are parsed from it.
 */
package com.baidu.hi.bean.response;

public class GroupQueryResponse
        extends BaseResponse {

    public GroupQueryResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
    }
}
