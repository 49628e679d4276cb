package com.baidu.hi.common.message;

import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 * 新到的消息加进聊天列表之前, 去掉列表 (或定位模式的缓存) 里已有的.
 */
public interface DiffAdapterHelper {
    /**
     * @param list       新到的消息
     * @param locateMode true: 加进定位模式的缓存; false: 加进列表
     * @return 还没有的消息
     */
    List<ChatInformation> filterMessages(List<ChatInformation> list, boolean locateMode);
}
