/*
 * Wraps a base response with its XML and its log id, without parsing the XML.
 */
package com.baidu.hi.bean.response;

public class TextLogResponse extends BaseResponse {
    
    public TextLogResponse(final BaseResponse response) {
        super(response);
        xml = response.getXml();
        setLogId(response.getLogId());
    }
}
