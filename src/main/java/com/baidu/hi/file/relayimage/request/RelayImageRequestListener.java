/*
 * Callbacks for the outcome of a relay image request: upload success with the resulting chat
 * information, a download response, or an error code and message.
 */
package com.baidu.hi.file.relayimage.request;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.imageloader.ImageResponse;

public interface RelayImageRequestListener {
    void onUploadSuccess(ChatInformation chatInformation);

    void onDownloadResponse(ImageResponse imageResponse);

    void onError(int code, String msg);
}
