package com.baidu.hi.voice.view;

/**
 * A screen part that a call presenter drives.
 */
public interface CallView {
}
