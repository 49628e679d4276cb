/*
 * Sends one fixed event id through the UIEvent singleton when clicked.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.utils.UIEvent;

public class UiEventAction implements ChatItemAction {
    @Override
    public void onClick() {
        UIEvent.getInstance().sendEvent(655457);
    }
}
