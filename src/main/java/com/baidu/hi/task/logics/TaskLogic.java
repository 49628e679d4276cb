package com.baidu.hi.task.logics;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.Constant;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The user's to-do tasks: the ones made on this device by local id, the open to-do count of the
 * task service (Constant.SERVER_URL + "/task/..."), the statistics of task creation.
 */
public final class TaskLogic {

    /** BusinessReport type of the task features. */
    private static final int REPORT_TYPE_TASK = 30;
    private static final TaskLogic INSTANCE = new TaskLogic();

    private final Map<Long, OATask> tasks = new ConcurrentHashMap<>();
    private final AtomicLong nextLocalId = new AtomicLong(1);
    private final TodoCounter todoCounter = new TodoCounter();
    private final OkHttpClient client = new OkHttpClient();

    /** How many to-dos of the user are open. */
    public static final class TodoCounter {
        private volatile int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    private TaskLogic() {
    }

    public static TaskLogic getInstance() {
        return INSTANCE;
    }

    /** A step of making a task (state 1 started, -1 ended) from an entry (3: a chat message). */
    public static void notifyTaskState(int state, int source) {
        BusinessReport.report(REPORT_TYPE_TASK, state, source);
    }

    public static void reportCreateTask(int result, int source) {
        BusinessReport.report(REPORT_TYPE_TASK, 10 + result, source);
    }

    public TodoCounter getTodoCounter() {
        return todoCounter;
    }

    /** Keeps the task made here; returns its local id. */
    public long insertTask(OATask task) {
        long localId = nextLocalId.getAndIncrement();
        task.localId = localId;
        tasks.put(localId, task);
        return localId;
    }

    public OATask getTaskByLocalId(long localId) {
        return tasks.get(localId);
    }

    /** The deadline as shown on a to-do card: date and time, this year's without the year. */
    public String formatTime(long time, Context context) {
        String pattern = DateUtil.formatTime(time, "yyyy").equals(DateUtil.formatTime(System.currentTimeMillis(), "yyyy"))
                ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        return DateUtil.formatTime(time, pattern);
    }

    /** After a sync: the open to-do count from the task service. */
    public void sync() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(Constant.SERVER_URL + "/task/count").build();
                try (Response response = client.newCall(request).execute()) {
                    JSONObject body = JSON.parseObject(response.body().string());
                    if (body != null && body.getIntValue("code") == 200) {
                        todoCounter.setCount(body.getIntValue("count"));
                    }
                } catch (IOException | RuntimeException e) {
                    // The count stays as it was.
                }
            }
        });
    }

    /** The to-do list is counted again. */
    public void refresh() {
        sync();
    }
}
