/*
 * Callbacks for taps on the network bar and on its detail part.
 */
package com.baidu.hi.common.chat.viewstub;

/**
 * 网络异常提示条的点击.
 */
public interface NetworkBarClickListener {
    void onBarClick();

    void onDetailClick();
}
