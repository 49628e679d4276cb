/*
 * Describes one image upload or download: what it is (md5, file type, operation type), where it
 * goes, its callbacks, the ImageReport filled in as it runs, and its fragment bookkeeping. Two
 * tasks are equal when md5, imageType and type match. The natural order puts tasks without an
 * album first, then sorts by type, then puts the newest first. initFragParams decides from the
 * file size and ActivityLauncher's fragment size whether and how an upload is split.
 * needsFragments reads that result, and reset clears it.
 */
package com.baidu.hi.image;

import android.support.annotation.NonNull;

import com.baidu.hi.imageloader.request.ImageRequest2;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.listener.ImageListener;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.util.Arrays;

//图片
public class ImageTask implements Comparable {

    /**
     * One report object per task, kept for the task's lifetime; ImageDecoder writes picSize and
     * progress into it during downloads.
     */
    public final ImageReport report = new ImageReport();
    public ImageRequest2 request;// 图片请求
    public ImageResponseCallback response;// 图片响应
    public ChatInformation msgSend;// 预计发送的聊天消息

    public int isOk;// 任务处理成功的标志位
    public int upOrDown;// 标识文件上传，还是下载 0下载,1上传;
    public int type;// 图片操作类型 ，
    public long addTime;
    public String md5;// 图片md5
    public String imageType;// 文件类型
    public String fileName;// 图片文件路径
    public long targetId;// 发送给谁？ 用户id 或者是群id
    public int targetType;// 群还是联系人聊天
    public ImageListener callback;
    public boolean[] fragReceived;
    public byte[][] fragData;
    public Photo photo = null; //所属的相册
    public boolean needRetry = false; //是否需要重试
    public int retryTime = 0; //已经重试的次数
    public int flag;
    public long basementId = 0;
    public long msgId = 0;
    public int subId = 0;
    public int cutCount = 0;
    public String result; //结果
    public long sessionId = 0; //网路id
    public boolean sending = false; //是否正在发送


    public ImageTask() {
        basementId = 0;
        msgId = 0;
        subId = 0;
        cutCount = 0;
    }

    public ImageTask(String md5, String imageType, String filePath,
                     long targetId, int targetType) {
        super();
        this.md5 = md5;
        this.imageType = imageType;
        this.fileName = filePath;
        this.targetId = targetId;
        this.targetType = targetType;
        this.isOk = 0;
        needRetry = false;
        basementId = 0;
        msgId = 0;
        subId = 0;
        cutCount = 0;
    }


    /**
     * Chains to the five-argument constructor, then overwrites the retry flag and the message
     * identifiers.
     */
    public ImageTask(String md5, String imageType, String filePath,
                     long targetId, int targetType, boolean needRetry, long basementId, long msgId,
                     int subId, int cutCount) {
        this(md5, imageType, filePath, targetId, targetType);
        this.isOk = 0;
        this.needRetry = needRetry;
        this.basementId = basementId;
        this.msgId = msgId;
        this.subId = subId;
        this.cutCount = cutCount;
    }


    @Override
    public String toString() {
        return "Image [md5=" + md5 + ", imageType=" + imageType + ", fileName="
                + fileName + ", targetId=" + targetId + ", targetType="
                + targetType + ", request=" + request + ", response="
                + response + ", msgSend=" + msgSend + ", isOk=" + isOk
                + ", upOrDown=" + upOrDown + ", type=" + type + ", addTime="
                + addTime + ", callback=" + callback + ", needRetry="
                + needRetry + ", now_retrytime=" + retryTime
                + ", basement_id=" + basementId + ", msg_id=" + msgId
                + ", sub_id=" + subId + ", cut_count=" + cutCount
                + ", result=" + result + "]";
    }

    public String toLogString() {
        return "ok=" + isOk + ",type=" + type + ",add=" + addTime +
                ",hash=" + Integer.toHexString(hashCode()) +
                ",retry=" + needRetry + ",retryTime=" + retryTime +
                ",msg=" + basementId + "," + msgId + "," + subId + "," + cutCount +
                ",result=" + result;
    }

    /**
     * Uses the same three fields as equals, so equal tasks hash alike; file path and target play
     * no part in identity.
     */
    @Override
    public int hashCode() {
        int result = md5 != null ? md5.hashCode() : 0;
        result = 31 * result + (imageType != null ? imageType.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageTask that = (ImageTask) o;

        return type == that.type && java.util.Objects.equals(md5, that.md5) &&
                java.util.Objects.equals(imageType, that.imageType);
    }

    @Override
    public int compareTo(@NonNull Object image) {
        return compareByTime((ImageTask) image);
    }

    //先比较所属相册，再比较type，最后比较时间
    public int compareByTime(@NonNull ImageTask task) {
        // Tasks with an album sort after those without. With equal types, tasks with addTime 100
        // and 200 give Long.compare(200, 100) = 1 for the first, so the later-added task comes
        // first. With different types, the larger type sorts after.
        if(photo != null && task.photo == null) {
            return 1;
        } else if( photo == null && task.photo != null) {
            return -1;
        }

        if (type == task.type) {
            return Long.compare(task.addTime, addTime);
        } else {
            return type >= task.type ? 1 : -1;
        }
    }


    /**
     * Size of the final upload fragment, which absorbs any remainder left by the division.
     */
    int lastFragSize = 0;
    /**
     * Starts at 1 and is set back to 1 by reset; downloads keep it at 1.
     */
    short fragCount = 1;
    public int fragSize = 0;
    public int sentBytes = 0;

    /**
     * 是否分片传输
     */
    public boolean needsFragments() {
        // Downloads count as fragmented whenever a fragment size is set; uploads also need
        // fragCount above 1.
        return (upOrDown == 0 && fragSize != 0)
                || (upOrDown == 1
                && fragSize != 0 && fragCount > 1);
    }
    private long fileSize = 0;
    /**
     * A nonzero fragSize means the parameters are already set, so nothing is recomputed. An upload
     * left unfragmented ends with fragSize 0, so a later call computes everything again.
     */
    void initFragParams() {
        if (fragSize != 0) return;
        reset();
        if (upOrDown == 1) {
            fileSize = FileUtil.getFileSize(fileName);

            if (fileSize > 0) {
                fragSize = ActivityLauncher.getFragmentSize(type == 2);
                // Files smaller than 1.2 fragments are sent whole.
                if (fileSize < fragSize * 1.2) {
                    fragSize = 0;
                    return;
                }
                // Example with fragSize 100000: a 250000-byte file gives fragCount 2, and the
                // leftover 50000 is at least 20000, so it becomes a third fragment. For 210000
                // bytes the leftover 10000 is under 20%, so it joins the last fragment, giving 2
                // fragments with a last one of 110000 bytes.
                fragCount = (short)(fileSize / (long)fragSize);
                // 分片数过多时固定为100片
                if (fragCount + 1 > 200) {
                    // Above 199 whole fragments, the count is fixed at 100, each fragment is
                    // fileSize / 100 bytes, and the last fragment takes whatever remains.
                    fragCount = 100;
                    fragSize = (int) fileSize / fragCount;
                    lastFragSize = (int) (fileSize - (fragCount - 1) * fragSize);
                } else {
                    lastFragSize = (int) (fileSize - fragCount * fragSize);
                    if (lastFragSize >= fragSize * 0.2) {
                        fragCount += 1;
                    } else {
                        lastFragSize += fragSize;
                    }
                }

                // One received flag per fragment, all starting false.
                fragReceived = new boolean[fragCount];
                Arrays.fill(fragReceived, false);
            }
        } else {
            // Downloads only take the fragment size here; fragCount stays 1 and no flags are
            // allocated.
            fragSize = ActivityLauncher.getFragmentSize(type == 2);
        }

        LogUtil.d("ImageEventHandler", "initMultiFragsParams :: fileSize = " + fileSize
                        + " fragSize = " + fragSize + " fragCount = "
                        + fragCount + "lastFragSize = " + lastFragSize);
    }


    /**
     * Clears the session id, state, sending flag and every fragment field, so initFragParams
     * always starts from fragSize 0.
     */
    void reset() {
        sessionId = 0;
        state = 0;
        sending = false;
        fragCount = 1;
        fragSize = 0;
        lastFragSize = 0;
        fragReceived = null;
        fragData = null;
        sentBytes = 0;
    }
    public boolean cancelled = false;
    public short state = 0;

    public int getLastFragSize() {
        return lastFragSize;
    }
}
