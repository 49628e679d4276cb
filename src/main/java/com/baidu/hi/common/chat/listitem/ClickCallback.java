/*
 * Minimal no-argument callback fired when a click occurs.
 */
package com.baidu.hi.common.chat.listitem;

public interface ClickCallback {
    void onClick();
}
