/*
 * A single shared loader that runs a listener's loadData on a TaskExecutor worker and then queues
 * its loadFinish, with the same id, on a Handler bound to the main looper.
 */
package com.baidu.hi.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.TaskExecutor;

/**
 * Runs a screen's loadData(id) off the main thread, then its loadFinish(id) on the main thread.
 */
public class DataLoader {

    private static final DataLoader INSTANCE = new DataLoader();

    private final Handler main = new Handler(Looper.getMainLooper());

    public static DataLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, final int id, final AssistantSettingListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.loadData(id);
                // Posted only after loadData returns, so loadFinish sees the loaded data; if
                // loadData throws, loadFinish is not called.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.loadFinish(id);
                    }
                });
            }
        });
    }
}
