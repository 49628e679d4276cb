package com.baidu.hi.bean.response;

/**
 * Answer to user:set_data; only the code counts.
 */
public class UserSetDataResponse extends BaseResponse {

    public UserSetDataResponse(BaseResponse response) {
        super(response);
    }
}
