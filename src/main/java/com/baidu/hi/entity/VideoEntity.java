package com.baidu.hi.entity;

import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.utils.ClipboardUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A video message: the video file (key, fid, md5, size, duration) and its thumbnail, where they are
 * stored locally, and the upload/download state. The message body holds one &lt;video .../&gt;
 * element; the transfer clusters keep it as JSON.
 */
public class VideoEntity {

    /** Videos larger than this (bytes) are not sent. */
    private static final long MAX_VIDEO_SIZE = 100L * 1024 * 1024;


    public String videoKey;
    public String thumbName;
    public int thumbWidth;
    public int thumbHeight;
    public int videoStatus;
    public long videoSize;
    public long duration;
    public String fileName;
    public String filePath;
    public String extension;
    public String fid;
    public String localPath;
    public String videoName;
    public String videoMd5;
    public String thumbKey;
    public String videoFileName;
    public String snapshotNameA;
    public String snapshotNameB;
    public String videoFileNameAlt;
    public String compressedPath;
    public String md5;
    public int uploadStatus;
    public String videoPath;
    public int downloadState;

    /** The network a video transfer would run on: 0 wifi, 1 mobile data, 2 none. */
    public static int getNetworkType() {
        BOSNetworkTypeUtil.NetworkType type = BOSNetworkTypeUtil.getNetworkType(HiApplication.getInstance());
        return type == BOSNetworkTypeUtil.NetworkType.TYPE_NONE ? 2 : type == BOSNetworkTypeUtil.NetworkType.TYPE_WIFI ? 0 : 1;
    }

    /** Reads a &lt;video .../&gt; body; null when the body holds none. */
    public static VideoEntity parse(String msgBody) {
        if (msgBody == null || !msgBody.contains("<video")) {
            return null;
        }
        VideoEntity video = new VideoEntity();
        video.videoKey = attr(msgBody, "key");
        video.fid = attr(msgBody, "fid");
        video.md5 = attr(msgBody, "md5");
        video.fileName = attr(msgBody, "name");
        video.extension = attr(msgBody, "ext");
        video.videoSize = number(attr(msgBody, "size"));
        video.duration = number(attr(msgBody, "duration"));
        video.thumbKey = attr(msgBody, "thumb_key");
        video.thumbName = attr(msgBody, "thumb_name");
        video.thumbWidth = (int) number(attr(msgBody, "thumb_width"));
        video.thumbHeight = (int) number(attr(msgBody, "thumb_height"));
        return video;
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? ClipboardUtil.unescapeXml(m.group(1)) : null;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<video");
        String[][] attrs = {{"key", videoKey}, {"fid", fid}, {"md5", md5}, {"name", fileName}, {"ext", extension},
            {"size", String.valueOf(videoSize)}, {"duration", String.valueOf(duration)}, {"thumb_key", thumbKey},
            {"thumb_name", thumbName}, {"thumb_width", String.valueOf(thumbWidth)}, {"thumb_height", String.valueOf(thumbHeight)}};
        for (String[] attr : attrs) {
            if (attr[1] != null) {
                xml.append(' ').append(attr[0]).append("=\"").append(TextUtils.htmlEncode(attr[1])).append('"');
            }
        }
        return xml.append("/>").toString();
    }

    /** The whole entity as JSON, as the transfer clusters store it. */
    public String serialize() {
        return JSON.toJSONString(this);
    }

    public static VideoEntity deserialize(String json) {
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, VideoEntity.class);
    }

    /** Seconds as "m:ss". */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isVideoTooLarge(String path) {
        return new File(path).length() > MAX_VIDEO_SIZE;
    }

    /** Copies the video into the camera folder under the given name; false when that fails. */
    public static boolean copyToAlbum(String path, String name) {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!album.exists() && !album.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(new File(album, name))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sizes the thumbnail view to the thumbnail's shape: its longer side gets large, its shorter
     * side follows the ratio but stays at least small.
     */
    public static void resizeThumbnail(SimpleDraweeView view, int width, int height, int small, int large) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null || width <= 0 || height <= 0) {
            return;
        }
        if (width >= height) {
            params.width = large;
            params.height = Math.max(small, large * height / width);
        } else {
            params.height = large;
            params.width = Math.max(small, large * width / height);
        }
        view.setLayoutParams(params);
    }
}
