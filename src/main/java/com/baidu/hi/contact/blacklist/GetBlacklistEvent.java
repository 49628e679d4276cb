package com.baidu.hi.contact.blacklist;

// CORE-DATA skeleton
public class GetBlacklistEvent {
}
