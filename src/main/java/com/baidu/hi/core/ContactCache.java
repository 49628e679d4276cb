package com.baidu.hi.core;

// CORE-DATA skeleton
public class ContactCache {
}
