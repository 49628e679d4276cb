/*
 * Runs a VideoInitUploadLoader as an FShareTask and wraps the reply in a VideoInitUploadResult.
 * execute fires the loader through executeLoader. createResult builds the result by routing both
 * listener callbacks to onLoaderResponse and then blocking in waitForLoader. After a successful
 * wait, only status 200 with a non-empty body produces a parsed result.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.loader.VideoInitUploadLoader;
import com.baidu.hi.video.result.VideoInitUploadResult;

public class VideoIntiMultipleUploadProcessor extends FShareTask {
    private final VideoInitUploadLoader loader;

    public VideoIntiMultipleUploadProcessor(final VideoInitUploadLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Object createResult() {
            return buildInitUploadResult();
    }

    @Override
    public String getProcessorName() {
        return "VideoIntiMultipleUploadProcessor";
    }

    @Override
    protected void execute() {
        executeLoader(loader);
    }

    protected VideoInitUploadResult buildInitUploadResult() {
        // Success and failure share one handler, so the outcome is decided below from the status
        // code alone.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onFailure(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoIntiMultipleUploadProcessor.this.onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onSuccess(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoIntiMultipleUploadProcessor.this.onLoaderResponse(statusCode, headers, body);
            }
        });

        VideoInitUploadResult videoInitUploadResult;
        // A wait that returns false becomes SEND_TIMEOUT without reading any status.
        if (waitForLoader(loader) == false) {
            videoInitUploadResult = new VideoInitUploadResult(null);
            videoInitUploadResult.respCode = FShareRespCode.SEND_TIMEOUT;
        } else {
            if (getStatusCode() == 200 && getResponseBody() != null && getResponseBody().length() > 0) {       // 200 means success.
                videoInitUploadResult = new VideoInitUploadResult(getResponseBody());
            } else {
                videoInitUploadResult = new VideoInitUploadResult(null);
                videoInitUploadResult.respCode = FShareRespCode.UNKNOWN;
            }
        }
        return videoInitUploadResult;
    }
}
