package com.baidu.hi.utils;

/** Work handed to a loader: loadData runs off the main thread, loadFinish on it afterwards. */
public interface AssistantSettingListener {
    void loadData(int id);

    void loadFinish(int id);
}
