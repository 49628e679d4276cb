package com.baidu.hi.common.chat.action;

/**
 * 聊天消息菜单 (长按菜单) 里一项的动作.
 */
public interface ChatItemAction {
    void onClick();
}
