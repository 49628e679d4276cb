package com.baidu.hi.search.entity.json;

import java.util.List;

/** The messages a message search found: how many in all, and this page of them. */
public class MsgCollection {

    private int total;
    private List<BaseMsg> msgs;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<BaseMsg> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<BaseMsg> msgs) {
        this.msgs = msgs;
    }

    @Override
    public String toString() {
        return "MsgCollection{total=" + total + ", msgs=" + (msgs == null ? 0 : msgs.size()) + "}";
    }
}
