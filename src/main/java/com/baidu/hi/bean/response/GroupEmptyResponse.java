/*
 * Stores the protocol XML body; create has an empty body, so nothing is parsed from it.
 */
package com.baidu.hi.bean.response;

public class GroupEmptyResponse
        extends BaseResponse {

    public GroupEmptyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();

        if (null != this.xml) {
            this.create();
        }
    }

    private void create() {}
}
