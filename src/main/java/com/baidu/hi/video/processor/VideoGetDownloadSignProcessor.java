/*
 * Runs a VideoGetDownloadSignLoader as an FShareTask and turns its HTTP outcome into a
 * VideoSignResult. execute starts the loader with executeLoader. createResult calls
 * buildSignResult, which first installs a listener that forwards every response to
 * onLoaderResponse and then blocks in waitForLoader. The status code and body are read only after
 * that wait returns true.
 */
package com.baidu.hi.video.processor;

import android.text.TextUtils;

import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.loader.VideoGetDownloadSignLoader;
import com.baidu.hi.video.result.VideoSignResult;

public class VideoGetDownloadSignProcessor extends FShareTask {
    private final VideoGetDownloadSignLoader loader;

    public VideoGetDownloadSignProcessor(final VideoGetDownloadSignLoader loader) {
        this.loader = loader;
    }
    @Override
    protected Object createResult() {
            return buildSignResult();
    }

    @Override
    public String getProcessorName() {
        return "VideoGetDownloadSignProcessor";
    }

    @Override
    protected void execute() {
        executeLoader(loader);
    }

    protected VideoSignResult buildSignResult() {
        // Both callbacks go to the same handler, so success and failure are told apart below only
        // by status code, not by which callback fired.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onFailure(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoGetDownloadSignProcessor.this.onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onSuccess(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoGetDownloadSignProcessor.this.onLoaderResponse(statusCode, headers, body);
            }
        });

        VideoSignResult videoSignResult;
        // A false wait is reported as SEND_TIMEOUT and no body is parsed.
        if (waitForLoader(loader) == false) {
            videoSignResult = new VideoSignResult(null);
            videoSignResult.respCode = FShareRespCode.SEND_TIMEOUT;
        } else {
            if (getStatusCode() == 200 && !TextUtils.isEmpty(getResponseBody())) {       // 200 means success.
                videoSignResult = new VideoSignResult(getResponseBody());
            } else if (getStatusCode() == -1) {
                videoSignResult = new VideoSignResult(null);
                videoSignResult.respCode = FShareRespCode.GET_NETWORK_ERROR;
            } else {
                videoSignResult = new VideoSignResult(null);
                videoSignResult.respCode = FShareRespCode.UNKNOWN;
            }
        }
        return videoSignResult;
    }
}
