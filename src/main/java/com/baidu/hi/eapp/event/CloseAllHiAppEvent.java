package com.baidu.hi.eapp.event;

/** Every open app web screen closes (another app is about to open). */
public class CloseAllHiAppEvent {
}
