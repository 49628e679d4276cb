/*
 * Holds the protocol response with its raw XML body copied over, and parses nothing further.
 */
package com.baidu.hi.bean.response;

public class GroupOperationResponse
        extends BaseResponse {

    public GroupOperationResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
    }
}
