/*
 * Shared logic for relay image requests. load() dispatches on the request type: it starts either
 * an upload of a local file for a chat or a download of an ImageRequest2 through
 * ImageCacheManager, and forwards the outcome to the RelayImageRequestListener. Subclasses set the
 * type and inputs before load() is called. Results come back only through the listener callbacks,
 * never as a return value.
 */
package com.baidu.hi.file.relayimage.request;

import android.text.TextUtils;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;
import com.baidu.hi.imageloader.request.ImageRequest2;
import com.baidu.hi.listener.UploadImageListener;

public abstract class RelayImageRequestBase implements RelayImageRequest {

    /**
     * Package-private so that subclasses and senders in this package can attach the listener.
     */
    RelayImageRequestListener listener;
    private String filePath;
    private ChatInformation chatInformation;
    private RelayImageRequestType requestType;
    private ImageRequest2 downloadRequest;

    RelayImageRequestBase() {
    }

    public void setListener(RelayImageRequestListener listener) {
        this.listener = listener;
    }

    public void setUploadInfo(String filePath, ChatInformation chatInformation) {
        this.filePath = filePath;
        this.chatInformation = chatInformation;
    }

    public void setRequestType(RelayImageRequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    public void load() {
        // A null type, UNKNOWN, or missing inputs make load() do nothing, so no listener callback
        // fires.
        if (requestType != null) {
            switch (requestType) {
                case UPLOAD:
                    // An upload needs both a non-empty file path and a chat; otherwise the case
                    // falls through to break without any callback.
                    if (!TextUtils.isEmpty(filePath) && chatInformation != null) {
                        UploadImageListener imageListener = new UploadImageListener() {
                            @Override
                            public void onSuccess(ChatInformation chatInformation) {
                                if (listener != null) {
                                    listener.onUploadSuccess(chatInformation);
                                }
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                if (listener != null) {
                                    listener.onError(code, msg);
                                }
                            }
                        };
                        // The final true is passed through to uploadImage unchanged.
                        ImageCacheManager.getInstance().uploadImage(filePath, chatInformation, imageListener, true);
                    }
                    break;
                case DOWNLOAD:
                    // A download starts only when a download request has been set on this
                    // instance.
                    if (downloadRequest != null) {
                        ImageResponseCallback imageCallback = new ImageResponseCallback() {

                            @Override
                            public void onImageResponse(ImageResponse response) {
                                listener.onDownloadResponse(response);
                            }
                        };

                        ImageCacheManager.getInstance().downloadImage(downloadRequest, imageCallback);
                    }
                    break;
                default:
                    break;

            }
        }
    }
}
