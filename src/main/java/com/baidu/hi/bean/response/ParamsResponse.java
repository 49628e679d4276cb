/*
 * Copies the XML and log id, then reads t and q, passing -1 and 0L as their fallback arguments.
 */
package com.baidu.hi.bean.response;

/**
 * 带t、q参数的response
 * 
 */
public class ParamsResponse extends BaseResponse {

    public final int t;
    public final long q;

    public ParamsResponse(BaseResponse response) {
    	super(response);
    	xml = response.getXml();
    	this.setLogId(response.getLogId());
        t = response.getInt("t", -1);
        q = response.getLong("q", 0L);
    }
}
