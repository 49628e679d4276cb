/*
 * Sends a fixed event code through UIEvent on each click.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.utils.UIEvent;

public class ShowUiEventAction implements ChatItemAction {

    @Override
    public void onClick() {
        UIEvent.getInstance().sendEvent(655456);
    }
}
