/*
 * Posts a to-do to the task service as JSON: the body is built on the caller's thread, then a
 * TaskExecutor worker sends it and reads the reply. A reply whose code is 200 gives the task its
 * taskId from task_id. Every run ends in one TaskLogic.reportCreateTask call, with 0 for success
 * or 1 for failure as the first argument.
 */
package com.baidu.hi.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a to-do made in a chat to the task service (SERVER_URL/task/create) off the main thread;
 * the service's task id is put on the task.
 */
public class TaskSender {

    private static final String TAG = "TaskSender";
    private static final TaskSender INSTANCE = new TaskSender();

    public static TaskSender getInstance() {
        return INSTANCE;
    }

    /** idType names what the participants' ids are (e.g. "baiduid"). */
    public void uploadTask(final OATask task, final String idType) {
        // Fields are read now, before the hand-off, so later edits to the task don't reach the
        // request; an empty participants list is sent as [].
        JSONObject body = new JSONObject();
        body.put("local_id", task.localId);
        body.put("title", task.title);
        body.put("description", task.description);
        body.put("start_time", task.startTime);
        body.put("end_time", task.endTime);
        body.put("target_id", task.targetId);
        body.put("id_type", idType);
        JSONArray participants = new JSONArray();
        for (ContactsSelectSort participant : task.participants) {
            participants.add(participant.getFriendId());
        }
        body.put("participants", participants);
        // The UTF-8 bytes match the charset named in the Content-Type header.
        final byte[] payload = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Any failure on the way lands in the catch and is reported as failure,
                    // including an HTTP error status, for which getInputStream throws.
                    connection = (HttpURLConnection) new URL(Constant.SERVER_URL + "/task/create").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(payload);
                    // Closing the output finishes the request body before the reply is read.
                    out.close();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, n);
                    }
                    in.close();
                    JSONObject result = JSON.parseObject(reply.toString("UTF-8"));
                    // getIntValue gives 0 for a missing code, so a reply without one counts as
                    // failure, as does a null parse result.
                    boolean ok = result != null && result.getIntValue("code") == 200;
                    if (ok) {
                        // This is set on the worker thread, so the value isn't there yet when
                        // uploadTask returns.
                        task.taskId = result.getLongValue("task_id");
                    }
                    TaskLogic.reportCreateTask(ok ? 0 : 1, 0);
                } catch (Exception e) {
                    LogUtil.e(TAG, "uploadTask", e);
                    TaskLogic.reportCreateTask(1, 0);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
