package com.baidu.hi.contact;

// CORE-DATA skeleton
public class AvatarNameBinder {
}
