/*
 * A base for services bound from other processes. onBind asks the subclass for a Messenger and
 * returns its binder, so incoming calls arrive as Messages on that Messenger's Handler.
 */
package com.baidu.hi.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 进程间通讯Service基类
 */
public abstract class BaseProcessService extends Service{

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // createMessenger is called on every bind, and the subclass decides whether each call
        // returns a new Messenger.
        return createMessenger().getBinder();
    }

    /**
     * 创建messenger
     * @return 用于绑定的messenger
     */
    @NonNull
    protected abstract Messenger createMessenger();
}
