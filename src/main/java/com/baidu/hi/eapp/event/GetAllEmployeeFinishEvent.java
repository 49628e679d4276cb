package com.baidu.hi.eapp.event;

/** The corp directory has finished loading the employees asked for. */
public class GetAllEmployeeFinishEvent {
}
