package com.baidu.hi.eapp.event;

/** The call records have changed. */
public class VoipEventRecordChange {
}
