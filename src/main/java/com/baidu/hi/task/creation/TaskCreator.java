/*
 * Builds the task on the caller's thread and registers it with TaskLogic so it gets a local id. It
 * then posts the task's JSON to the task service inside a Runnable given to TaskExecutor, and that
 * Runnable calls the callback. The callback gets the same OATask object, with the server's task_id
 * set on success. A failure leaves taskId at 0, but the task stays in TaskLogic.
 */
package com.baidu.hi.task.creation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.TaskCallback;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.TaskExecutor;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Makes a to-do task on the task service (Constant.SERVER_URL + "/task/create"). */
public final class TaskCreator {

    /**
     * One client is shared by every creation call, so OkHttp pools connections across tasks.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private TaskCreator() {
    }

    /**
     * A task titled text, for the chat targetId (0: none), due at endTime (0: no deadline), with
     * the participants given (null: the creator alone), made from the entry source.
     */
    public static void createTask(String text, long targetId, long endTime, List<ContactsSelectSort> participants,
                                  int source, final TaskCallback callback) {
        final OATask task = new OATask();
        task.title = text;
        task.targetId = targetId;
        task.endTime = endTime;
        // Start and update time are the same creation instant, in milliseconds.
        task.startTime = System.currentTimeMillis();
        task.updateTime = task.startTime;
        task.creatorId = AccountManager.getInstance().getCurrentImid();
        if (participants != null) {
            task.participants.addAll(participants);
        }
        TaskLogic.getInstance().insertTask(task);
        // The body is built after insertTask, so it carries the new local_id but task_id 0.
        final String body = task.toXml();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(Constant.SERVER_URL + "/task/create")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)).build();
                try (Response response = CLIENT.newCall(request).execute()) {
                    JSONObject answer = JSON.parseObject(response.body().string());
                    // Only a JSON answer with code 200 succeeds. Any other JSON answer fails with
                    // its msg, and an empty body fails with "HTTP " plus the status.
                    if (answer != null && answer.getIntValue("code") == 200) {
                        task.taskId = answer.getLongValue("task_id");
                        callback.onSuccess(task);
                    } else {
                        callback.onFailure(answer != null ? answer.getString("msg") : "HTTP " + response.code());
                    }
                } catch (Exception e) {
                    // Network errors, bodies that are not JSON and a missing body all end here; a
                    // null message becomes the text "null".
                    callback.onFailure(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
