package com.baidu.hi.task;

import com.baidu.hi.task.models.OATask;

/** The end of a task service call. */
public interface TaskCallback {

    void onSuccess(OATask task);

    void onFailure(String error);
}
