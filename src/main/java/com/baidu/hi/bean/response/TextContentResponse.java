/*
 * Keeps the base response and its raw XML text, parsing nothing further.
 */
package com.baidu.hi.bean.response;

public class TextContentResponse extends BaseResponse {

    public TextContentResponse(final BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
