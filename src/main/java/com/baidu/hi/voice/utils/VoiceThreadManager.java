/*
 * Runs Runnables on two message queues, a background HandlerThread and the main looper. Each task
 * travels as the obj of a Message, and both handler callbacks cast obj back to Runnable and run
 * it. MessageTask can carry a what code, so queued tasks can later be checked or removed by that
 * code. The UI handler exists from construction, but the work handler is made only by
 * initWorkThread, so work posts need that call first; release quits the work thread.
 */
package com.baidu.hi.voice.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Voice的线程管理类，包含：工作线程和Ui线程
 */
public class VoiceThreadManager {
    private HandlerThread workThread;
    private Handler workHandler;
    private Handler uiHandler;

    VoiceThreadManager() {
        initUiHandler();
    }

    /**
     * Must run before any postWork call, because workHandler is null until then.
     */
    void initWorkThread() {
        workThread = new HandlerThread("CustomWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Runnable task = (Runnable) msg.obj;
                task.run();
                return true;
            }
        });
    }

    private void initUiHandler() {
        uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Runnable task = (Runnable) message.obj;
                task.run();
                return true;
            }
        });
    }

    /**
     * 执行MessageTask
     *
     * @param task  MessageTask类，自定义的包含what字段的Runnable
     * @param delay 延迟时间
     */
    public void postWorkTaskDelayed(MessageTask task, long delay) {
        Message msg = Message.obtain();
        msg.obj = task;
        // Tasks without a code leave what unset, so they cannot be matched by removeWorkMessages
        // or hasWorkMessages through a code of their own.
        if(task.hasWhat()) {
            msg.what = task.what;
        }
        workHandler.sendMessageDelayed(msg, delay);
    }


    /**
     * 以HandlerThread的方式执行任务
     *
     * @param task 实现了Runnable的接口
     */
    public void postWork(Runnable task) {
        postWorkDelayed(task, 0);
    }

    /**
     * 延时执行HnadlerThread任务
     *
     * @param task  Runnable子类
     * @param delay 延时时间
     */
    public void postWorkDelayed(Runnable task, long delay) {
        Message msg = Message.obtain();
        msg.obj = task;
        workHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * 指定时间执行HnadlerThread任务
     *
     * @param task        Runnable子类
     * @param uptimeMills 执行时间点
     */
    public void postWorkAtTime(Runnable task, long uptimeMills) {
        Message msg = Message.obtain();
        msg.obj = task;
        // uptimeMills is on the uptime clock that Handler uses (SystemClock.uptimeMillis), not
        // wall-clock time.
        workHandler.sendMessageAtTime(msg, uptimeMills);
    }

    /**
     * 让Runnable运行在Ui线程上
     *
     * @param task 要执行的任务
     */
    public void runUiThread(Runnable task) {
        postUiDelayed(task, 0);
    }

    private void postUiDelayed(Runnable task, long delay) {
        Message msg = Message.obtain();
        msg.obj = task;
        uiHandler.sendMessageDelayed(msg, delay);
    }

    public void postUiTaskDelayed(MessageTask task, long delay) {
        Message msg = Message.obtain();
        msg.obj = task;
        if(task.hasWhat()) {
            msg.what = task.what;
        }
        uiHandler.sendMessageDelayed(msg, delay);
    }

    void release() {
        if (workThread != null) {
            // HandlerThread.quit drops tasks still queued on the work thread, including delayed
            // ones.
            workThread.quit();
        }
    }

    public static abstract class MessageTask implements Runnable {
        final int what;

        public MessageTask(int what) {
            this.what = what;
        }

        public MessageTask() {
            // Integer.MIN_VALUE marks "no what" and makes hasWhat false, so a task cannot use that
            // value as a real code.
            this(Integer.MIN_VALUE);
        }

        boolean hasWhat() {
            return what != Integer.MIN_VALUE;
        }
    }

    /**
     * 从Ui线程Handler队列中移除特定的任务
     *
     * @param what 任务的what值
     */
    public void removeUiMessages(int what) {
        uiHandler.removeMessages(what);
    }

    public void removeWorkMessages(int what) {
        // Removes only when a matching message is queued, which gives the same result as calling
        // removeMessages directly.
        if (workHandler.hasMessages(what)) {
            workHandler.removeMessages(what);
        }
    }

    public boolean hasWorkMessages(int what) {
        return workHandler.hasMessages(what);
    }
}
