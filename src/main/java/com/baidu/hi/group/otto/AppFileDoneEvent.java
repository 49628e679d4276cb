package com.baidu.hi.group.otto;

/**
 * Posted on the event bus when a file task of a group app ends: its task id and the result code.
 */
public class AppFileDoneEvent {

    public String fileTaskID;

    public int code;
}
