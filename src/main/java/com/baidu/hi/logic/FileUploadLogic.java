/*
 * Uploads a local file to a task's URL in 5 MiB chunks, one chunk at a time, and tracks each task
 * in a shared map keyed by task id. startUpload registers the task and calls uploadChunks, which
 * checks the file, counts chunks and starts the chunk at the task's saved index. Each chunk's
 * success callback starts the next, so chunks go in order on executor threads. Progress and final
 * state go to the task's own callback, while completeTask and failTask stop a task from outside by
 * changing its status and cancelling its HTTP call; resumeTask restarts a task still in the map
 * from its saved chunk index.
 */
package com.baidu.hi.logic;

import android.content.Intent;

import com.baidu.hi.HiApplication;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.group.bean.GroupFileTask;
import com.baidu.hi.group.data.GroupFileStore;
import com.baidu.hi.group.otto.AppFileDoneEvent;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.UploadListener;
import com.baidu.hi.http.UploadOptions;
import com.baidu.hi.services.NetworkChangeService;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileUploadLogic {

    private static volatile FileUploadLogic instance;
    /**
     * Bytes per chunk (5,242,880). It also turns a chunk index into a byte offset, as index *
     * chunkSize, which is computed in long arithmetic because chunkSize is a long.
     */
    private final long chunkSize = 5 * 1024 * 1024;

    /** Worker threads' progress callbacks and the callers both use it; every call locks the map. */
    final Map<String, GroupFileTask> taskMap = Collections.synchronizedMap(new HashMap<String, GroupFileTask>());

    /**
     * Id of the task most recently started; each startUpload overwrites it, so with several tasks
     * it names only the last one.
     */
    private String currentTaskId;

    /**
     * Lazily creates the shared instance; the method itself is synchronized, so only one instance
     * is made even when first calls race.
     */
    public static synchronized FileUploadLogic getInstance() {
        if (instance == null) {
            synchronized (FileUploadLogic.class) {
                if (instance == null) {
                    instance = new FileUploadLogic();
                }
            }
        }
        return instance;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    /**
     * Public, so callers can also build instances that keep their own task maps apart from the
     * shared one.
     */
    public FileUploadLogic() {

    }

    /**
     * 上传开始
     */
    public void startUpload(final GroupFileTask task, UploadOptions options) {
        try {
            // Starts the network-change service before uploading; if the platform refuses to start
            // it with IllegalStateException, the error is only logged and the upload goes on.
            Intent uploadingservice = new Intent(HiApplication.context, NetworkChangeService.class);
            HiApplication.context.startService(uploadingservice);
        } catch (IllegalStateException e) {
            LogUtil.e("HttpFileUploadLogic","",e);
        }

        // The task must be in taskMap before uploadChunks runs, because uploadChunk looks it up
        // there by id; status 2 is the value the chunk listeners check before reporting progress
        // or failure.
        currentTaskId = task.getTaskId();
        task.setStatus(2);
        task.setUploadOptions(options);
        taskMap.put(task.getTaskId(), task);
        uploadChunks(task);
    }

    private void uploadChunks(final GroupFileTask task) {
        final File localFile = new File(task.getFilePath());
        // A missing file marks the task as failed (status 4) and reports it. The task stays in
        // taskMap so it can be resumed.
        if (!localFile.exists()) {
            failUpload(task);
            return;
        }
        // Index of the first chunk to send: 0 for a new task, or the chunk that was in progress
        // when a resumed task stopped, since onChunkProgress saves it.
        int nextChunk = task.getChunkIndex();

        // The file must open for reading; it is read again for each chunk.
        try {
            new RandomAccessFile(localFile, "r").close();
        } catch (Exception e) {
            LogUtil.d("HttpFileUploadLogic", e.getMessage());
            e.printStackTrace();
            failUpload(task);
            return;
        }
        long fileLength = localFile.length();
        // Ceiling division: a 12 MiB file gives 12 / 5 = 2 full chunks plus 1 for the 2 MiB
        // remainder, so 3 chunks; an empty file gives 0.
        final int chunkCount = (int) (fileLength / chunkSize +
                (fileLength % chunkSize > 0 ? 1 : 0));
        LogUtil.d("HttpFileUploadLogic", task.getName() + "分片大小: " + chunkCount);
        // If the saved index is already at or past the count, including the empty-file case,
        // nothing is sent and no callback fires.
        if (nextChunk < chunkCount) {
            LogUtil.d("HttpFileUploadLogic", task.getName() + "上传分片: " + nextChunk);
            uploadChunk(task.getTaskId(), nextChunk, task.getFilePath(),
                    new ChunkCallback() {

                        // This callback object is reused for every chunk of the task, so these
                        // fields carry over from one chunk to the next.
                        int lastSecond;
                        int startSecond;
                        int lastPercent = 0;
                        long lastLength;
                        int speed;
                        final Calendar calendar = Calendar.getInstance();
                        {
                            // Second within the minute (0 to 59) when the callback is built; speed
                            // is measured between these second-of-minute readings.
                            startSecond = calendar.get(Calendar.SECOND);
                        }

                        @Override
                        public void onChunkProgress(long finishedBytes, int index) {
                            // Percent of the whole file, since finishedBytes already includes
                            // earlier chunks: 6 MiB sent of 12 MiB gives 50.
                            int percent = (int) (finishedBytes * 100.0 / localFile.length());
                            // Task state and the listener are updated only when the percent has
                            // risen by at least one point since the last report, which limits
                            // callbacks.
                            if (percent - lastPercent >= 1) {
                                task.setProgress(percent / 100.0f);
                                task.setStatus(2);
                                task.setChunkIndex(index);
                                task.setFinishedSize(finishedBytes);
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                lastSecond = calendar.get(Calendar.SECOND);
                                // Speed is bytes since the last report divided by elapsed seconds,
                                // e.g. 2,000,000 bytes over 2 seconds gives 1,000,000; when the
                                // second value has not grown, the previous speed is kept.
                                if (lastSecond - startSecond > 0) {
                                    speed = (int) ((finishedBytes - lastLength) / (lastSecond - startSecond));
                                }

                                // Covers the one case where the minute rolled from second 59 to 0,
                                // counting it as one second.
                                if (lastSecond == 0 && startSecond == 59) {
                                    speed = (int) (finishedBytes - lastLength);
                                }
                                task.getCallback().onProgress(task, speed);
                                startSecond = lastSecond;

                                lastLength = finishedBytes;
                                lastPercent = percent;

                            }
                            // Stores the task after every progress event, even when the percent
                            // check skipped the update.
                            taskMap.put(task.getTaskId(), task);
                        }

                        @Override
                        public void onChunkResult(int code, int index) {

                            switch (code) {
                                case 200: {
                                    LogUtil.d("HttpFileUploadLogic", task.getName() + "onfinish: " + index);
                                    // A 200 result moves on to the next chunk; any other code ends
                                    // the upload.
                                    int next = index + 1;
                                    if (next < chunkCount) {
                                        //未完成, 继续下个分片
                                        uploadChunk(task.getTaskId(), next, task.getFilePath(), this);
                                        taskMap.put(task.getTaskId(), task);
                                    } else {
                                        //完成
                                        GroupFileTask fileTask = task;
                                        fileTask.setProgress(1.0f);
                                        fileTask.setStatus(1);
                                        fileTask.getCallback().onStateChanged(fileTask);
                                        // The task leaves taskMap after success, stop or error
                                        // alike, so resumeTask, completeTask and failTask no
                                        // longer find it.
                                        taskMap.remove(fileTask.getTaskId());
                                    }
                                    break;
                                }
                                // 700 is raised by uploadChunk itself when it finds the task at
                                // status 3, which completeTask sets.
                                case 700:
                                    //任务停止
                                    task.setStatus(3);
                                    task.getCallback().onStateChanged(task);
                                    taskMap.remove(task.getTaskId());
                                    break;
                                // Any non-200 HTTP status passed on from onSuccess lands here and
                                // is treated as a failure.
                                default:
                                    //其它错误码
                                    task.setStatus(4);
                                    task.getCallback().onStateChanged(task);
                                    taskMap.remove(task.getTaskId());
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * 上传分片
     */
    void uploadChunk(final String taskId, final int index, final String filePath, final ChunkCallback callback) {
        // Precondition: the task must still be in taskMap; a missing task makes the toString call
        // below throw NullPointerException.
        final GroupFileTask task = taskMap.get(taskId);

        LogUtil.d("HttpFileUploadLogic", "file hash maps: " + task.toString());

        // A task set to status 3 is not sent; the callback gets 700 at once, which ends it.
        if (task.getStatus() == 3) {
            callback.onChunkResult(700, index);
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    // Bytes left from this chunk's offset, capped at chunkSize: for index 2 of a
                    // 12 MiB file the offset is 10 MiB and the size is 2 MiB.
                    long size = file.length() - index * chunkSize;
                    size = size > chunkSize ? chunkSize : size;

                    AsyncHttpClientManager.getInstance().uploadRange(task.getUrl(), filePath, index * chunkSize,
                            size, "application/octet-stream; charset=utf-8", getChunkHeaders(), new UploadListener() {

                                @Override
                                public boolean acceptResponse(okhttp3.Response value) {
                                    // Every response is accepted here, so status codes are judged
                                    // later in onChunkResult.
                                    return true;
                                }

                                @Override
                                public void onFinish() {
                                }

                                @Override
                                public void onProgress(long seekPos, long totalLength) {
                                    LogUtil.d("HttpFileUploadLogic", "onProgress " + seekPos + " " + totalLength);

                                    if (task.getStatus() == 2) {
                                        // seekPos counts bytes within this chunk, so adding the
                                        // chunk offset gives bytes sent for the whole file.
                                        callback.onChunkProgress(index * chunkSize + seekPos, index);
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, HttpHeader[] headers, String responseBody) {
                                    // Only a running task is marked failed, so a call cancelled by
                                    // completeTask or failTask does not overwrite the status 3 or
                                    // 4 they set.
                                    if (task.getStatus() == 2) {
                                        failUpload(task);
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, HttpHeader[] headers, String responseBody) {
                                    LogUtil.d("HttpFileUploadLogic", "onSuccess");
                                    LogUtil.d("HttpFileUploadLogic", task.getName() + "response code: " + statusCode);
                                    LogUtil.d("HttpFileUploadLogic", task.getName() + "第" + index + "个上传完成:");
                                    callback.onChunkResult(statusCode, index);
                                }

                                @Override
                                public void onProxy(Proxy proxy) {

                                }

                                @Override
                                public void onCookie(String cookie) {

                                }
                            });

                }
            }
        });
    }

    /**
     * Sets status 4 and notifies the task's callback; unlike onChunkResult it leaves the task in
     * taskMap.
     */
    private void failUpload(GroupFileTask task) {
        task.setStatus(4);
        task.getCallback().onStateChanged(task);
    }

    /**
     * Builds a fresh array on each call, carrying the same content type that uploadRange is given.
     */
    HttpHeader[] getChunkHeaders() {
        return new HttpHeader[]{
                new HttpHeader("Content-Type", "application/octet-stream; charset=utf-8")};
    }

    /**
     * Links uploadChunk back to uploadChunks: progress carries bytes sent across the whole file,
     * and the result carries the HTTP status or 700 for a stopped task.
     */
    interface ChunkCallback {
        void onChunkProgress(long finishedBytes, int index);

        void onChunkResult(int code, int index);

    }

    /**
     * 继续上传
     */
    public void resumeTask(final String fingerPrint, UploadOptions options) {
        // Only tasks still in taskMap can resume; tasks that finished, or whose callback got 700
        // or an error code, were already removed.
        GroupFileTask task = taskMap.get(fingerPrint);
        if (task != null) {
            task.setUploadOptions(options);
            // A task already at status 2 only gets its new options; otherwise status 2 is stored
            // before startUpload, which sets it again.
            if (task.getStatus() != 2) {
                task.setStatus(2);
                GroupFileStore.getInstance().saveTask(task, fingerPrint);
                startUpload(task, options);
            }
        }
    }

    public void completeTask(String fingerPrint) {
        GroupFileTask task = taskMap.get(fingerPrint);
        if (task != null) {
            // Status 3 makes the next uploadChunk call report 700, and stops onProgress and
            // onFailure from updating the task once its call is cancelled.
            task.setStatus(3);
            AsyncHttpClientManager.getInstance().cancelCall(task.getUrl());
            AppFileDoneEvent messageEvent = new AppFileDoneEvent();
            messageEvent.fileTaskID = task.getTaskId();
            messageEvent.code = task.getStatus();
            // The event carries the task id and code 3.
            HiApplication.getEventBus().post(messageEvent);
            GroupFileStore.getInstance().saveTask(task, fingerPrint);
        }
    }

    public void failTask(String fingerPrint) {
        LogUtil.d("HttpFileUploadLogic", "setFailedTask");
        GroupFileTask task = taskMap.get(fingerPrint);
        if (task != null) {
            LogUtil.d("HttpFileUploadLogic", "setFailedTask:" + task.toString());
            task.setStatus(4);
            AsyncHttpClientManager.getInstance().cancelCall(task.getUrl());
            Map<String, Object> map = new HashMap<>();
            map.put("taskID", task.getTaskId());
            map.put("fileID", task.getFilePath());
            // The page's completion callback, named by the task's callback id, gets code 401 and a
            // network-error message; the file path goes in the fileID field.
            map.put("code", 401);
            map.put("error", "网络异常");
            CallJsFunctionEvent.callFunction("UPLOAD_FILE_COMPLETION_CALLBACK" + task.getCallbackId(), map);
            AppFileDoneEvent messageEvent = new AppFileDoneEvent();
            messageEvent.fileTaskID = task.getTaskId();
            messageEvent.code = task.getStatus();
            HiApplication.getEventBus().post(messageEvent);
            GroupFileStore.getInstance().saveTask(task, fingerPrint);
        }
    }

}
