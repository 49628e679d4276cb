/*
 * Keeps the base response's XML as it is, with no parsing.
 */
package com.baidu.hi.bean.response;

/**
 * 只为保存xml内容， 无需解析的response
 *
 */
public class SimpleResponse extends BaseResponse {
    public SimpleResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
    }
}
