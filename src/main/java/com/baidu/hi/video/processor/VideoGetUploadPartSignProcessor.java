/*
 * Runs a VideoGetUploadPartSignLoader as an FShareTask and maps its response to a
 * VideoUploadPartSignResult. execute launches the loader through executeLoader. createResult goes
 * through buildUploadPartSignResult, which sets a listener that sends every response to
 * onLoaderResponse and then waits on the loader before it reads the status and body. Only a 200
 * with a non-empty body is parsed.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.loader.VideoGetUploadPartSignLoader;
import com.baidu.hi.video.result.VideoUploadPartSignResult;

public class VideoGetUploadPartSignProcessor extends FShareTask {
    private final VideoGetUploadPartSignLoader loader;

    public VideoGetUploadPartSignProcessor(final VideoGetUploadPartSignLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Object createResult() {
            return buildUploadPartSignResult();
    }

    @Override
    public String getProcessorName() {
        return "VideoGetUploadPartSignProcessor";
    }

    @Override
    protected void execute() {
        executeLoader(loader);
    }

    protected VideoUploadPartSignResult buildUploadPartSignResult() {
        // The listener is set inside createResult, so responses reach onLoaderResponse only once
        // result building has begun.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onFailure(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoGetUploadPartSignProcessor.this.onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onSuccess(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoGetUploadPartSignProcessor.this.onLoaderResponse(statusCode, headers, body);
            }
        });

        VideoUploadPartSignResult videoUploadPartSignResult;
        // If the wait fails, the result carries SEND_TIMEOUT and a null body.
        if (waitForLoader(loader) == false) {
            videoUploadPartSignResult = new VideoUploadPartSignResult(null);
            videoUploadPartSignResult.respCode = FShareRespCode.SEND_TIMEOUT;
        } else {
            if (getStatusCode() == 200 && getResponseBody() != null && getResponseBody().length() > 0) {       // 200 means success.
                videoUploadPartSignResult = new VideoUploadPartSignResult(getResponseBody());
            } else {
                videoUploadPartSignResult = new VideoUploadPartSignResult(null);
                videoUploadPartSignResult.respCode = FShareRespCode.UNKNOWN;
            }
        }

        return videoUploadPartSignResult;
    }
}
