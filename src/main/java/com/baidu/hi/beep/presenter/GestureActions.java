/*
 * Declares the gesture operations a presenter offers: check, modify, wipe, and unregister the
 * service.
 */
package com.baidu.hi.beep.presenter;

public interface GestureActions {

    /**
     * 判断手势是否存在
     */


    void verifyGesture();


    /**
     * 修改手势密码
     */
    void modifyGesture();


    /**
     * 清除手势密码
     */
    void wipeData();


    /**
     * 注销Beep服务
     */
    void unregisterServer();
}
