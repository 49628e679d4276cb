package com.baidu.hi.adapter.dialog;

// CORE-DATA skeleton
public class PickerAdapter {
}
