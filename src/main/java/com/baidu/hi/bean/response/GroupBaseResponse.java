/*
 * Wraps a protocol response unchanged and adds no fields or parsing of its own.
 */
package com.baidu.hi.bean.response;

public class GroupBaseResponse
        extends BaseResponse {

    public GroupBaseResponse(BaseResponse protocolResponse) {
        super(protocolResponse);
    }
}
