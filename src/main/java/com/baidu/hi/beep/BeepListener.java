package com.baidu.hi.beep;

/**
 * 监听手势
 *
 */
public interface BeepListener {
    /**
     * 没有识别出手势
     * @param uid String
     */
    void onGestureNotFound(String uid);

    /**
     * 成功识别手势
     * @param uid String
     */
    void onGestureFound(String uid);

    /**
     * @param uid String
     */
    void onGestureRecognized(String uid);

}
