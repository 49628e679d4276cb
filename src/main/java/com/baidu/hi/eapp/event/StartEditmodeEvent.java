package com.baidu.hi.eapp.event;

/** The app centre grid enters its edit mode (apps can be removed). */
public class StartEditmodeEvent {
}
