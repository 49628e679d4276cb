/*
 * Wraps the protocol response and carries over its XML body without parsing it.
 */
package com.baidu.hi.bean.response;

public class GroupRequestResponse extends BaseResponse {

    public GroupRequestResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
    }
}
