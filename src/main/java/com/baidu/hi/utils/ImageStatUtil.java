/*
 * Sends one analytics event per outcome of an image transfer through StatService.onEvent, using
 * the current top activity from BaseActivity as context and the url as the event label. There are
 * twenty methods: each of image, full image, avatar, sticker and thumbnail has an upload and a
 * download variant, each reporting success or failure. Every method drops the event silently when
 * url is null, and none of them keep state.
 */
package com.baidu.hi.utils;

import com.baidu.hi.BaseActivity;
import com.baidu.mobstat.StatService;

public class ImageStatUtil {

    /**
     * Upload success events; the event id passed is the only difference between this method and
     * the four that follow.
     */
    public static void reportImageUploadSuccess(String url) {
        if (url != null) {
            // The context is read anew from getTopActivity on every call rather than stored.
            StatService.onEvent(BaseActivity.getTopActivity(), "image_upload_success", url);
        }
    }

    public static void reportFullImageUploadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_upload_success", url);
        }
    }

    /**
     * Avatar, sticker and thumbnail uploads each get their own id as well, keeping the five image
     * kinds apart in the statistics.
     */
    public static void reportAvatarUploadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_upload_success", url);
        }
    }

    public static void reportStickerUploadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_upload_success", url);

        }
    }

    public static void reportThumbnailUploadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_upload_success", url);

        }
    }

    /**
     * Download success events, same pattern with ids ending in _download_success.
     */
    public static void reportImageDownloadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_download_success", url);
        }
    }

    public static void reportFullImageDownloadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_download_success", url);
        }
    }

    public static void reportAvatarDownloadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_download_success", url);

        }
    }

    public static void reportStickerDownloadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_download_success", url);
        }
    }

    public static void reportThumbnailDownloadSuccess(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_download_success", url);
        }
    }

    /**
     * Upload failure events; a failed transfer is still reported only when its url is non-null.
     */
    public static void reportImageUploadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_upload_failure", url);
        }
    }

    public static void reportFullImageUploadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_upload_failure", url);
        }
    }

    public static void reportAvatarUploadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_upload_failure", url);

        }
    }

    public static void reportStickerUploadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_upload_failure", url);
        }
    }

    public static void reportThumbnailUploadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_upload_failure", url);
        }
    }

    /**
     * Download failure events, the last group of the twenty ids this class sends to StatService.
     */
    public static void reportImageDownloadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "image_download_failure", url);
        }
    }

    public static void reportFullImageDownloadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "fullimage_download_failure", url);
        }
    }

    public static void reportAvatarDownloadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "avatar_download_failure", url);

        }
    }

    public static void reportStickerDownloadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "sticker_download_failure", url);
        }
    }

    /**
     * Pairs with thumbnail_download_success above, so each thumbnail download is counted under one
     * of the two ids.
     */
    public static void reportThumbnailDownloadFailure(String url) {
        if (url != null) {
            StatService.onEvent(BaseActivity.getTopActivity(), "thumbnail_download_failure", url);
        }
    }
}
