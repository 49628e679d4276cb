/*
 * Carries the two error texts of a failed response, one per language, read from the base response
 * together with its XML.
 */
package com.baidu.hi.bean.response;

/**
 * 错误的响应.
 */
public class ErrorResponse extends BaseResponse {

    /**
     * 错误信息.
     */
    public final String errorMsg;

    /**
     * 错误信息（英文）.
     */
    public final String errorMsgEn;

    public ErrorResponse(final BaseResponse response) {
        super(response);

        xml = response.getXml();

        errorMsg = response.getString("error_msg");
        errorMsgEn = response.getString("error_msg_en");
    }
}
