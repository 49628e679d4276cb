package com.baidu.hi.common;

import android.os.Environment;

import com.baidu.hi.HiApplication;

/**
 * Server addresses and local paths. Every address hangs off one setting, the system property
 * "hi.server.base" (default the example host); the start and the tests point it at this machine.
 * Local paths lie under the app's files folder and end with "/".
 */
public final class Constant {

    private Constant() {
    }

    private static final String SERVER_BASE = trimSlash(System.getProperty("hi.server.base", "https://im.example"));

    /** EAP auth host; LoginDelegateYunDuo appends "eap-cas-person" in the "online" environment. */
    public static final String SERVER_HOST = SERVER_BASE + "/";
    /** "qa", "rd" or "online": picks the path prefix of the auth and web pages. */
    public static final String SERVER_ENV = "online";
    public static final String SERVER_URL = SERVER_BASE;
    public static final String WEB_SERVER_URL = SERVER_BASE;
    public static final String PUBLIC_ACCOUNT_BASE_URL = SERVER_BASE + "/pubaccount";
    public static final String FSHARE_BASE_URL = SERVER_BASE + "/fshare";
    public static final String SEARCH_URL = SERVER_BASE + "/search";
    /** A non-empty value replaces the "qt" of staff searches. */
    public static final String SEARCH_QT = "";
    public static final String EAPP_HOST = SERVER_BASE + "/eapp/";
    public static final String DEVICE_BIND_STATUS_URL = SERVER_BASE + "/device/bindstatus";
    /** Object storage, used until the server names another in the "bospub" preference. */
    public static final String BOS_URL = SERVER_BASE + "/bos";

    /** The group app that carries a group's topics; the app list leaves it out. */
    public static final int GROUP_TOPIC_APP_ID = 1;

    public static final String ROOT_DIR = HiApplication.context.getFilesDir().getAbsolutePath();
    /** Where the file browser starts. */
    public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String PICTURE_DIR = dir("image/");
    public static final String ORIGINAL_IMAGE_DIR = dir("image/original/");
    public static final String SMALL_IMAGE_DIR = dir("image/small/");
    public static final String THUMB_IMAGE_DIR = dir("image/thumb/");
    public static final String TINY_IMAGE_DIR = dir("image/tiny/");
    public static final String SOURCE_IMAGE_PATH = dir("image/source/");
    public static final String RETRIEVE_IMAGE_PATH = dir("image/retrieve/");
    public static final String LOCAL_IMAGE_DIR = dir("image/local/");
    public static final String MISC_IMAGE_DIR = dir("image/misc/");
    public static final String IMAGE_CACHE_DIR = dir("image/cache/");
    public static final String IMAGE_SAVE_DIR = dir("image/saved/");
    public static final String THUMBNAIL_DIR = dir("thumbnail/");
    public static final String CAMERA_DIR = dir("camera/");
    public static final String AVATAR_PATH = dir("avatar/");
    public static final String HEAD_ICON_DIR = dir("head/");
    public static final String PUBLIC_ACCOUNT_HEAD_DIR = dir("head/public/");
    public static final String STICKER_DIR = dir("sticker/");
    public static final String GRID_STICKER_DIR = dir("sticker/grid/");
    public static final String AUDIO_DIR = dir("audio/");
    public static final String AUDIO_CACHE_PATH = dir("audio/cache/");
    public static final String FILE_DOWNLOAD_DIR = dir("download/");
    public static final String FSHARE_DOWNLOAD_DIR = dir("download/fshare/");
    public static final String VIDEO_DOWNLOAD_DIR = dir("video/download/");
    public static final String VIDEO_SAVE_DIR = dir("video/saved/");
    public static final String SHARE_CACHE_DIR = dir("share/");
    public static final String MESSAGE_CACHE_PATH = dir("message/cache/");
    public static final String MESSAGE_MEDIA_PATH = dir("message/media/");
    public static final String MESSAGE_TEMP_PATH = dir("message/temp/");
    public static final String CLOUD_FILE_PATH = dir("cloud/file/");
    public static final String CLOUD_THUMB_PATH = dir("cloud/thumb/");
    public static final String CLOUD_DOWNLOAD_PATH = dir("cloud/download/");
    public static final String CLOUD_UPLOAD_PATH = dir("cloud/upload/");
    public static final String CLOUD_TEMP_PATH = dir("cloud/temp/");
    public static final String CLOUD_CACHE_PATH = dir("cloud/cache/");

    private static String dir(String relative) {
        return ROOT_DIR + "/" + relative;
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
