package com.baidu.hi.bean.response;

/**
 * Answer to friend:block; only the code counts (431 on unblock: was not blocked).
 */
public class BlockResponse extends BaseResponse {

    public BlockResponse(BaseResponse response) {
        super(response);
    }
}
