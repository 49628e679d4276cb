/*
 * Passes the protocol response through and keeps its XML body unparsed.
 */
package com.baidu.hi.bean.response;

public class GroupStatusResponse
        extends BaseResponse {

    public GroupStatusResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
    }
}
