/*
 * Upload request: the constructor stores the file path and chat and fixes the type to UPLOAD, so
 * the base load() starts an image upload.
 */
package com.baidu.hi.file.relayimage.request;

import com.baidu.hi.entity.ChatInformation;

public class RelayImageUploadRequest extends RelayImageRequestBase {

    public RelayImageUploadRequest(String filePath, ChatInformation chatInformation) {
        setUploadInfo(filePath, chatInformation);
        setRequestType(RelayImageRequestType.UPLOAD);
    }

    @Override
    public String getRequestName() {
        return "RelayImageUploadImageRequest";
    }
}
