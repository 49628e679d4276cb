package com.baidu.hi.loader;

// CORE-DATA skeleton
public class DeleteAccountLoader {
}
