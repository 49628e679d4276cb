package com.baidu.hi.bean.response;

/**
 * Answer to user:set_vip (pin a conversation); only the code counts.
 */
public class SetVipResponse extends BaseResponse {

    public SetVipResponse(BaseResponse response) {
        super(response);
    }
}
