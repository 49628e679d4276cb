package com.baidu.hi.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.baidu.hi.R;
import com.baidu.hi.entity.CloudFileInfo;

import java.io.File;
import java.util.Locale;

/** File kinds by extension (lower case, no dot) and their opening. */
public final class ActivityUtils {
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    public static final String[] MUSIC_EXTENSIONS = {"mp3", "wav", "amr", "aac", "m4a", "ogg", "flac", "wma", "mid"};
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "avi", "mov", "mkv", "wmv", "flv", "rmvb", "rm",
            "mpg", "mpeg", "m4v"};
    /** Images that play (animated) rather than show. */
    public static final String[] SPECIAL_EXTENSIONS = {"gif"};
    private static final String[] DOC_EXTENSIONS = {"txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "wps"};

    private ActivityUtils() {
    }

    private static boolean in(String[] list, String ext) {
        if (ext != null) {
            String lower = ext.toLowerCase(Locale.US);
            for (String s : list) {
                if (s.equals(lower)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 0 music, 1 document, 2 image, 3 video, -1 other. */
    public static int getFileType(String ext) {
        if (in(MUSIC_EXTENSIONS, ext)) {
            return 0;
        } else if (in(DOC_EXTENSIONS, ext)) {
            return 1;
        } else if (in(IMAGE_EXTENSIONS, ext)) {
            return 2;
        } else if (in(VIDEO_EXTENSIONS, ext)) {
            return 3;
        }
        return -1;
    }

    /** 0 document, 1 image, 2 music, 3 video, -1 other. */
    public static int getFileTypeIndex(String ext) {
        if (in(DOC_EXTENSIONS, ext)) {
            return 0;
        } else if (in(IMAGE_EXTENSIONS, ext)) {
            return 1;
        } else if (in(MUSIC_EXTENSIONS, ext)) {
            return 2;
        } else if (in(VIDEO_EXTENSIONS, ext)) {
            return 3;
        }
        return -1;
    }

    /** 1 image, 2 video, 3 music, 0 anything else. */
    public static int getMediaType(String path) {
        String ext = FileUtil.getExtension(path);
        if (in(IMAGE_EXTENSIONS, ext)) {
            return 1;
        } else if (in(VIDEO_EXTENSIONS, ext)) {
            return 2;
        } else if (in(MUSIC_EXTENSIONS, ext)) {
            return 3;
        }
        return 0;
    }

    /** The downloaded copy of a cloud file, or null when it is not on the device. */
    public static String getLocalPath(CloudFileInfo fileInfo) {
        if (fileInfo == null || fileInfo.fileLocal == null || !new File(fileInfo.fileLocal).exists()) {
            return null;
        }
        return fileInfo.fileLocal;
    }

    public static boolean canOpenWithSystem(String ext) {
        return ext != null && MimeTypeMap.getSingleton().hasExtension(ext.toLowerCase(Locale.US));
    }

    /** The file last handed to another app, until the file screen closes. */
    private static String openedPath;

    /**
     * Hands the local file to an app of the system that views its type (through the app's file
     * provider, "<package>.fileprovider"); tells the user when there is none.
     */
    public static void openWithSystem(Context context, String path, String name, String ext) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(intent, name));
            openedPath = path;
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(R.string.fshare_result_open_fail);
        }
    }

    /** The file screen closed: forgets the file handed over. */
    public static void clearReferences() {
        openedPath = null;
    }
}
