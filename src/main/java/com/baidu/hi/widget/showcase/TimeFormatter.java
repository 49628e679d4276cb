package com.baidu.hi.widget.showcase;

// CORE-DATA skeleton
public class TimeFormatter {
}
