/*
 * Title item: a base item with an id plus a name, which is set within the package through setName
 * and read through getName.
 */
package com.baidu.hi.message.richmedia;

/**
 * 富媒体消息样式: 消息多级标题描述项.
 */
public class TitleItem extends BaseItem {
    private String name;  // 消息标题.

    TitleItem() {}

    TitleItem(String id) {
        super(id);
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }
}
