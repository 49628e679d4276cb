/*
 * Runs a VideoShareLoader as an FShareTask and turns the reply into a VideoShareResult. execute
 * hands the loader to executeLoader. createResult calls buildShareResult, which sends both
 * callbacks to onLoaderResponse and blocks on waitForLoader. The result is then picked from the
 * timeout flag, the status code and the body.
 */
package com.baidu.hi.video.processor;

import com.baidu.hi.file.fileshare.FShareRespCode;
import com.baidu.hi.file.fileshare.task.FShareTask;
import com.baidu.hi.file.fileshare.loader.FShareLoaderListener;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.video.loader.VideoShareLoader;
import com.baidu.hi.video.result.VideoShareResult;

public class VideoShareProcessor  extends FShareTask {
    private final VideoShareLoader loader;

    public VideoShareProcessor(final VideoShareLoader loader) {
        this.loader = loader;
    }

    @Override
    protected Object createResult() {
        return buildShareResult();
    }

    @Override
    public String getProcessorName() {
        return "VideoShareProcessor";
    }

    @Override
    protected void execute() {
        executeLoader(loader);
    }


    protected VideoShareResult buildShareResult() {
        // One handler serves both outcomes, so a failure callback with status 200 and a body would
        // still be parsed as success.
        loader.setListener(new FShareLoaderListener() {
            @Override
            public void onFailure(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoShareProcessor.this.onLoaderResponse(statusCode, headers, body);
            }

            @Override
            public void onSuccess(final int statusCode, final HttpHeader[] headers, final String body) {
                VideoShareProcessor.this.onLoaderResponse(statusCode, headers, body);
            }
        });

        VideoShareResult videoShareResult;
        // A false wait gives SEND_TIMEOUT without parsing a body.
        if (waitForLoader(loader) == false) {
            videoShareResult = new VideoShareResult((null));
            videoShareResult.respCode = FShareRespCode.SEND_TIMEOUT;
        } else {
            if (getStatusCode() == 200 && getResponseBody() != null && getResponseBody().length() > 0) {       // 200 means success.
                videoShareResult = new VideoShareResult(getResponseBody());
            } else {
                // Anything but 200 with a non-empty body becomes UNKNOWN, for example status 403
                // or status 200 with an empty body.
                videoShareResult = new VideoShareResult(null);
                videoShareResult.respCode = FShareRespCode.UNKNOWN;
            }
        }
        return videoShareResult;
    }

}
