/*
 * An eagerly built singleton that turns each task into a JSON object and keeps it as a string in
 * private SharedPreferences under the given finger print. Saving again under the same finger print
 * replaces the earlier entry.
 */
package com.baidu.hi.group.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.group.bean.GroupFileTask;

/**
 * Keeps the state of the group apps' file uploads across restarts, one entry per task, keyed by
 * the file's finger print.
 */
public class GroupFileStore {

    private static final String PREFS = "group_file_tasks";

    private static final GroupFileStore INSTANCE = new GroupFileStore();

    public static GroupFileStore getInstance() {
        return INSTANCE;
    }

    private GroupFileStore() {
    }

    public void saveTask(GroupFileTask task, String fingerPrint) {
        // Only the plain fields are written; the callback and the upload options are not stored.
        JSONObject json = new JSONObject();
        json.put("taskId", task.getTaskId());
        json.put("name", task.getName());
        json.put("filePath", task.getFilePath());
        json.put("url", task.getUrl());
        json.put("callbackId", task.getCallbackId());
        json.put("status", task.getStatus());
        json.put("progress", task.getProgress());
        json.put("chunkIndex", task.getChunkIndex());
        json.put("finishedSize", task.getFinishedSize());
        SharedPreferences prefs = HiApplication.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply commits in memory at once and writes to disk in the background without reporting
        // failure.
        prefs.edit().putString(fingerPrint, json.toJSONString()).apply();
    }
}
