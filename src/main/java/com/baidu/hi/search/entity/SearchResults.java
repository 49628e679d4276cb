/*
 * Carries one search response: a result code, a message, the query text and a MsgCollection of
 * hits. Only code and msgCollection can be read back. message and query appear only in toString,
 * which prints all four fields for logging.
 */
package com.baidu.hi.search.entity;

import com.baidu.hi.search.entity.json.MsgCollection;

/**
 * 搜索结果集对象
 */
public class SearchResults {
    private int code;
    private String message;
    private String query;
    private MsgCollection msgCollection;

    public SearchResults() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public MsgCollection getMsgCollection() {
        return msgCollection;
    }

    public void setMsgCollection(MsgCollection msgCollection) {
        this.msgCollection = msgCollection;
    }

    @Override
    public String toString() {
        return "Results [code=" + code + ", message=" + message + ", query=" + query + ", msgCollection=" + msgCollection
                + "]";
    }


}
