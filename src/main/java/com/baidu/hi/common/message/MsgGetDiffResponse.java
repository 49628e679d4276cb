/*
 * An immutable pair of a transport code and the server's answer, which is null when no answer
 * came; only this package can build one.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.response.BaseResponse;

/**
 * batch_get_diff_msgs 的结果: 传输结果 (200 收到回答, 408 超时) 和服务器的回答.
 */
public class MsgGetDiffResponse {
    private final int responseCode;
    private final BaseResponse serverResponse;

    MsgGetDiffResponse(int responseCode, BaseResponse serverResponse) {
        this.responseCode = responseCode;
        this.serverResponse = serverResponse;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public BaseResponse getServerResponse() {
        return serverResponse;
    }
}
