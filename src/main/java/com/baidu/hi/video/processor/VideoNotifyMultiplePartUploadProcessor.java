/*
 * Runs a VideoNotifyMultiplePartUploadLoader as an FShareTask and returns a VideoNotifyResult.
 * execute triggers executeLoader. createResult calls buildNotifyResult, which routes both
 * callbacks to onLoaderResponse and waits for the loader before it classifies the response. The
 * result is SEND_TIMEOUT, a parsed body, or UNKNOWN.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.loader.VideoNotifyMultiplePartUploadLoader;
import com.baidu.hi.video.result.VideoNotifyResult;

public class VideoNotifyMultiplePartUploadProcessor extends FShareTask {
    private final VideoNotifyMultiplePartUploadLoader loader;

    public VideoNotifyMultiplePartUploadProcessor(final VideoNotifyMultiplePartUploadLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Object createResult() {
            return buildNotifyResult();
    }

    @Override
    public String getProcessorName() {
        return "VideoNotifyMultiplePartUploadProcessor";
    }

    @Override
    protected void execute() {
        executeLoader(loader);
    }

    protected VideoNotifyResult buildNotifyResult() {
        // The listener must be in place before the wait below, since the status and body read
        // afterwards come from the responses it forwards.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onFailure(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoNotifyMultiplePartUploadProcessor.this.onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onSuccess(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoNotifyMultiplePartUploadProcessor.this.onLoaderResponse(statusCode, headers, body);
            }
        });

        VideoNotifyResult videoNotifyResult;
        // When the wait reports failure, the result is SEND_TIMEOUT with a null body.
        if (waitForLoader(loader) == false) {
            videoNotifyResult = new VideoNotifyResult((null));
            videoNotifyResult.respCode = FShareRespCode.SEND_TIMEOUT;
        } else {
            if (getStatusCode() == 200 && getResponseBody() != null && getResponseBody().length() > 0) {       // 200 means success.
                videoNotifyResult = new VideoNotifyResult(getResponseBody());
            } else {
                videoNotifyResult = new VideoNotifyResult(null);
                videoNotifyResult.respCode = FShareRespCode.UNKNOWN;
            }
        }
        return videoNotifyResult;
    }
}
