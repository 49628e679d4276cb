package com.baidu.hi.bean.response;

/**
 * create() does nothing, so the body is kept but never parsed.
 */
public class GroupEmptyResponse
        extends BaseResponse {

    public GroupEmptyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.body = protocolResponse.getBody();

        if (null != this.body) {
            this.create();
        }
    }

    private void create() {}
}
