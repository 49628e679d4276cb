/*
 * Declares login screen marker annotations kept only in source; each declares no elements, so each
 * only tags values at compile time and is dropped from class files.
 */
package com.baidu.hi.yunduo.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 登录模块中的一些常量定义文件
 */
public class Constant {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BaseFragmentAnimType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface InputVerifyFragmentViewType {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SetPasswordFragmentViewType {
    }
}
