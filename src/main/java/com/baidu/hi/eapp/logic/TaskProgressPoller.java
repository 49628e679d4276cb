/*
 * Polls the server for the status of one task and reports each result to a TaskStatusListener.
 * requestProgress posts the agent id and task id. While the reply's status is 0 or 1, it
 * reschedules this Runnable on a main-looper Handler, and run() calls requestProgress again.
 * Polling stops on status 2 or 3, an error code, a parse failure, a transport failure or cancel.
 * The generation counter lets cancel discard replies to requests already in flight. status holds
 * the latest state: 1 while a request is out, otherwise the server's value, 3 for a non-200 code,
 * or 0 after a failure or cancel.
 */
package com.baidu.hi.eapp.logic;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.entity.EappTaskKey;
import com.baidu.hi.eapp.status.TaskStatusListener;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskProgressPoller implements Runnable {
    private static final String progressUrl = Constant.EAPP_HOST + "app/file/taskstatusget";
    final TaskStatusListener listener;
    final EappTaskKey task;
    int status;
    final Handler handler;
    /**
     * Each request captures this value. A reply whose captured value differs from the current one
     * is dropped.
     */
    private volatile int generation;

    /**
     * Getter for property 'status'.
     *
     * @return Value for property 'status'.
     */
    public int getStatus() {
        return status;
    }

    public String getTaskId() {
        return task != null ? task.taskId : null;
    }

    public TaskProgressPoller(TaskStatusListener listener, EappTaskKey task) {
        this.listener = listener;
        this.task = task;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Removing the callbacks drops the scheduled poll, and the generation bump silences any reply
     * still in flight.
     */
    public void cancel() {
        generation++;
        status = 0;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }

    public void requestProgress() {
        // With no task or task id, nothing is sent and status is left unchanged.
        if (task == null || task.taskId == null) {
            return;
        }
        status = 1;
        final int requestGeneration = generation;
        JSONObject params = new JSONObject();
        try {
            params.put("agent_id", task.agentId);
            JSONArray array = new JSONArray();
            // If taskId does not parse as an int, the exception is logged and the request still
            // goes out with agent_id but no task_ids.
            array.put(Integer.parseInt(task.taskId));
            params.put("task_ids", array);
        } catch (Exception e) {
            LogUtil.e("ProgressTransaction", "---getBoothCardProgress--" + e.getMessage());
            e.printStackTrace();
        }

        AsyncHttpClientManager.getInstance().postJsonObjectAsync(progressUrl, params, null, new HttpCallback() {
            @Override
            public void receive(String msg) {
                if (requestGeneration != generation) {
                    return;
                }
                try {
                    // The reply is expected to hold a code plus data keyed by taskId, with status,
                    // rate, next and nextRate. A missing field throws, and the catch below handles
                    // it.
                    com.alibaba.fastjson.JSONObject result = JSON.parseObject(msg);
                    int code = result.getInteger("code");
                    if (code == 200) {
                        com.alibaba.fastjson.JSONObject dataObject = result.getJSONObject("data");
                        com.alibaba.fastjson.JSONObject progressResult = dataObject.getJSONObject(task.taskId);
                        status = progressResult.getInteger("status");

                        LogUtil.d("ProgressTransaction", "---progressReceive---" + task.taskId + " element:" + progressResult.toString());
                        switch (status) {
                            case 0:
                            case 1:
                                int progress = progressResult.getInteger("rate");
                                // next arrives in seconds and is converted to milliseconds with a
                                // 1000 ms floor. For example, next=0 gives 1000 and next=3 gives
                                // 3000.
                                int next = progressResult.getInteger("next") * 1000;
                                if (next < 1000) {
                                    next = 1000;
                                }
                                int nextProgress = progressResult.getInteger("nextRate");
                                if (handler != null) {
                                    // Rescheduling happens before the listener call, so the poll
                                    // continues even if onProgress throws.
                                    handler.postDelayed(TaskProgressPoller.this, next);
                                }
                                listener.onProgress(progress, nextProgress, next);
                                break;
                            case 2:
                                LogUtil.d("ProgressTransaction", "--task--" + task);
                                LogUtil.d("ProgressTransaction", "--taskID--" + task.taskId);
                                if (handler != null) {
                                    handler.removeCallbacks(TaskProgressPoller.this);
                                }
                                listener.onNearlyComplete();
                                break;
                            case 3:
                                if (handler != null) {
                                    handler.removeCallbacks(TaskProgressPoller.this);
                                }
                                listener.onFail();
                                break;
                            // An unknown status is stored but not rescheduled, so polling ends
                            // without any listener call.
                            default:
                                break;
                        }
                    } else {
                        // For a non-200 code the task is marked failed, the code is passed to
                        // onError, and no further poll is scheduled.
                        status = 3;
                        listener.onError(code);
                    }
                } catch (Exception e) {
                    // A parse error only logs, with no listener call and no reschedule.
                    LogUtil.e("ProgressTransaction", "---error---" + e.getMessage());
                }
            }

            @Override
            public void fail(int errorCode, final String url) {
                // A transport failure resets status to 0 without retrying or notifying the
                // listener.
                status = 0;
                LogUtil.e("ProgressTransaction", "---getProgressFaile---" + errorCode + "    url:" + url);
            }
        });
    }

    @Override
    public void run() {
        requestProgress();
    }

}
