package com.baidu.hi.eapp.event;

/** Posted on the event bus when a fetch of the organisation tree has ended: code 1 stored, 0 failed. */
public class GetTreeDeptEvent {

    private final int code;

    public GetTreeDeptEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
