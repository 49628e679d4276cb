/*
 * Sends one diff-messages command and blocks its own thread until a callback arrives or the
 * configured wait runs out, then stores the outcome. The network callbacks set the answer and
 * release a one-shot latch that run waits on.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 在请求线程上发一个消息差集请求并等它的回答 (或超时).
 */
public class RequestTask implements Runnable, CommandListener {
    private final MsgGetDiffRequest request;
    private final RequestConfig requestConfig = new RequestConfig();
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile BaseResponse answer;
    /**
     * Code 500 with no answer, kept if the wait is interrupted.
     */
    private volatile MsgGetDiffResponse response = new MsgGetDiffResponse(500, null);

    public RequestTask(MsgGetDiffRequest request) {
        this.request = request;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }

    /** 结果; run 结束前是 500. */
    public Object getResponse() {
        return response;
    }

    @Override
    public void run() {
        NetworkManager.getInstance().send(request.createCommand(), this);
        try {
            // The latch counts from 1, so the first callback releases it; a timeout callback
            // leaves answer null, giving 408 at once instead of after the full 30000 ms default.
            if (answered.await(requestConfig.timeout, TimeUnit.MILLISECONDS) && answer != null) {
                // Any other response type is wrapped in a new MessagesGetDiffResponse built from
                // it.
                BaseResponse r = answer instanceof MessagesGetDiffResponse ? answer : new MessagesGetDiffResponse(answer);
                response = new MsgGetDiffResponse(200, r);
            } else {
                response = new MsgGetDiffResponse(408, null);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public List<String> getCommandNames() {
        return Collections.emptyList();
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        answer = response;
        answered.countDown();
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        answered.countDown();
    }

    /** 请求的设置. */
    public static class RequestConfig {
        /**
         * Milliseconds; run reads it once, so setTimeout must be called before run starts.
         */
        long timeout = 30000;

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }
    }
}
