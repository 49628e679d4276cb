/*
 * Wraps a base response and its XML body without further parsing.
 */
package com.baidu.hi.bean.response;

public class TextBodyResponse extends BaseResponse {

    public TextBodyResponse(final BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
