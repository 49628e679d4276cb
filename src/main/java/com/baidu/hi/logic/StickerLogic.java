/*
 * Downloads one sticker file from the sticker store into the grid sticker folder and turns the
 * download's events into ImageResponse updates for the caller's callback.
 */
package com.baidu.hi.logic;

import com.baidu.hi.common.Constant;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpHeader;
import com.baidu.hi.http.TransferListener;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;

import java.net.Proxy;

/**
 * The stickers of the sticker store (SERVER_URL/sticker/, as the market's config): a grid sticker
 * is fetched by its name into the grid sticker folder.
 */
public final class StickerLogic {

    private static final String STICKER_URL = Constant.SERVER_URL + "/sticker/";
    private static final StickerLogic INSTANCE = new StickerLogic();

    /**
     * Private, so the shared instance from getInstance is the only one.
     */
    private StickerLogic() {
    }

    public static StickerLogic getInstance() {
        return INSTANCE;
    }

    /** Reports progress (code 2), then success (1) or failure (-1) to the callback. */
    public void downloadSticker(String name, final ImageResponseCallback callback) {
        // The name is used both as the last URL segment and as the saved file's name, so a sticker
        // named a.png is fetched from STICKER_URL + "a.png" and saved as a.png in
        // GRID_STICKER_DIR.
        AsyncHttpClientManager.getInstance().downloadFile(STICKER_URL + name, Constant.GRID_STICKER_DIR, name,
                new TransferListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // A total of zero or less means the size is unknown, and skipping then
                        // avoids dividing by zero, so no progress is sent. Example: 512 of 2048
                        // bytes gives 512 * 100 / 2048 = 25, with the product computed as a long
                        // before the cast.
                        if (total > 0) {
                            callback.onImageResponse(new ImageResponse(2, (int) (current * 100 / total)));
                        }
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onSuccess(int code, HttpHeader[] headers, String body) {
                        // Success reports a full 100 whatever the last progress value was.
                        callback.onImageResponse(new ImageResponse(1, 100));
                    }

                    @Override
                    public void onFailure(int code, HttpHeader[] headers, String body) {
                        // Failure reports progress 0.
                        callback.onImageResponse(new ImageResponse(-1, 0));
                    }

                    @Override
                    public void onProxy(Proxy proxy) {
                    }

                    @Override
                    public void onCookie(String cookie) {
                    }
                });
    }
}
