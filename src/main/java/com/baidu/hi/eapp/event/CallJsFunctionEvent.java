/*
 * Carries a key and an optional result onto the application event bus, so a subscriber can hand
 * the result to an HTML5 page. The constructor is private, so callFunction is the only way to
 * create and post one.
 */
package com.baidu.hi.eapp.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.HiApplication;

/**
 * 回调Html5的函数
 */
public class CallJsFunctionEvent extends BaseEvent {
    private final String key;
    /**
     * May be null, as the annotation on callFunction allows.
     */
    private final Object result;

    private CallJsFunctionEvent(@NonNull String key, @Nullable Object result) {
        super();
        this.key = key;
        this.result = result;
    }

    public String getKey() {
        return key;
    }

    public Object getResult() {
        return result;
    }

    /**
     * 回调js的函数
     *
     * @param key    key
     * @param result 待回调的参数信息
     */
    public static void callFunction(@NonNull String key,
                                    @Nullable Object result) {
        HiApplication.getEventBus().post(new CallJsFunctionEvent(key, result));
    }
}
