package com.baidu.hi.contact;

public class AvatarNameBinder {
}
