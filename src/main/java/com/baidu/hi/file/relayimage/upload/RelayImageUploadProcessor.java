/*
 * Runs a relay image upload as a blocking task. createResult calls uploadImage, which attaches a
 * listener to the request, sends the request through sendRequest, and wraps the chat information
 * from the success callback in a RelayImageUploadResult. The callbacks write the shared
 * chatInformation field and wake the waiting task through notifyResult.
 */
package com.baidu.hi.file.relayimage.upload;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.relayimage.request.RelayImageRequestListener;
import com.baidu.hi.file.relayimage.request.RelayImageUploadRequest;
import com.baidu.hi.file.relayimage.result.RelayImageUploadResult;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.utils.LogUtil;

public class RelayImageUploadProcessor extends RelayImageRequestSender {

    /**
     * Returns null when no request was given or when every attempt timed out.
     */
    protected RelayImageUploadResult uploadImage() {
        RelayImageUploadResult result = null;
        if (request != null) {
            request.setListener(new RelayImageRequestListener() {
                @Override
                public void onUploadSuccess(ChatInformation chatInformation) {
                    // Stored before notifyResult, so the waiting thread sees the uploaded chat
                    // information when it builds the result.
                    RelayImageUploadProcessor.this.chatInformation = chatInformation;
                    notifyResult(true);
                }

                @Override
                public void onDownloadResponse(ImageResponse imageResponse) {

                }

                @Override
                public void onError(int code, String msg) {
                    LogUtil.e(getProcessorName(), "Upload image error: " + code + " " + msg);
                    // Wakes the waiting task with a failure instead of letting it run into the
                    // timeout.
                    notifyResult(false);
                }
            });
            if (sendRequest(request)) {
                LogUtil.i(getProcessorName(), "Upload image success.");
                result = new RelayImageUploadResult(chatInformation);
            } else {
                LogUtil.e(getProcessorName(), "Upload image failed.");
            }
        }
        return result;
    }


    @Override
    public String getProcessorName() {
        return "RelayImageUploadImageProcessor";
    }

    private final RelayImageUploadRequest request;
    /**
     * Written by the success callback and read after sendRequest returns.
     */
    ChatInformation chatInformation;

    public RelayImageUploadProcessor(RelayImageUploadRequest request) {
        this.request = request;
    }

    @Override
    protected Object createResult() {
        return uploadImage();
    }
}
