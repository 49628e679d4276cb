package com.baidu.hi.eapp.event;

/** The user's corp authentication has changed. */
public class AuthedChangeEvent {
}
