package com.baidu.hi.msgsearch;

/**
 * 消息搜索item点击回调
 *
 * @param <T> 点击数据类型
 */
public interface ItemClickListener<T> {
    /**
     * item点击
     * @param position 索引
     * @param data 数据
     */
    void onItemClick(int position, T data);

    /**
     * item长按
     * @param position 索引
     * @param data 数据
     */
    void onItemLongClick(int position, T data);
}
