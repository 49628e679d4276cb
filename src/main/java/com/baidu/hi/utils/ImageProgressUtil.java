/*
 * Static helpers that turn the byte or fragment counts of an ImageTask into progress updates. Raw
 * counts go to task.report, while percentages go either to task.callback, under a request id built
 * from the outgoing ChatInformation, or to task.response, wrapped in an ImageResponse that carries
 * task.request. isUploadable and the private isTransferable admit only non-fragmented tasks of
 * type 1 or 2. calculateUploadProgress covers fragmented uploads by counting received fragments.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.image.ImageTask;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;

/**
 * 图片进度更新工具
 */
public class ImageProgressUtil {

    /**
     * 是否可计算上传进度
     *
     * @param command 命令字
     * @param task 任务
     * @return true 可以计算，false 不可计算
     */
    public static boolean isUploadable(short command, ImageTask task) {
        // 判断上传类型
        return (command == 37) && (task != null) && !task.needsFragments() && ((task.type == 1) ||
                (task.type == 2));
    }

    /**
     * task.report gets the raw received value only when upOrDown is 1; the percentage is
     * truncated, so 512 of 2048 gives 25.
     */
    public static void onUploadProgress(ImageTask task, int received, int total) {
        if (task.upOrDown == 1) {
            task.report.setProgress(received);
        }

        ChatInformation szImInfo = task.msgSend;
        if (szImInfo != null) {
            // Same request id as in calculateUploadProgress, so both upload paths report under one
            // key.
            String requestId = szImInfo.getPreviewUrl() + szImInfo.getBaseMsgId() + szImInfo.getServerMsgId() + szImInfo.getSubId() + szImInfo.getCutCount();
            if (null != task.callback && !TextUtils.isEmpty(requestId)) {
                task.callback.onProgress((int) ((float) received / total * 100), requestId);
            }
        }
    }

    public static void calculateUploadProgress(ImageTask task) {
        // 判断上传类型
        if (task.upOrDown != 1) {
            LogUtil.e("ImageProgressUtil", "warning: attempt to calculate upload progress on a downloading image");
            return;
        }

        int count = 0;
        for (boolean received : task.fragReceived) {
            if (received) {
                count++;
            }
        }
        // Truncated percentage of true entries, e.g. 3 of 8 fragments gives 37; an empty array
        // yields NaN, which the int cast turns into 0.
        int percent = (int) ((float) count / (float) task.fragReceived.length * 100);
        task.report.setProgress(percent);
        ChatInformation szImInfo = task.msgSend;
        if (szImInfo != null) {
            String requestId = szImInfo.getPreviewUrl() + szImInfo.getBaseMsgId() + szImInfo.getServerMsgId() + szImInfo.getSubId() + szImInfo.getCutCount();
            if (null != task.callback && !TextUtils.isEmpty(requestId)) {
                task.callback.onProgress(percent, requestId);
            }
        }
    }

    private static boolean isTransferable(ImageTask task) {
        return !task.needsFragments() && ((task.type == 1) ||
                (task.type == 2));
    }

    public static void onDownloadProgress(ImageTask task, int received, int total) {
        if (!isTransferable(task)) {
            return;
        }

        if (task.upOrDown == 0) {
            task.report.setProgress(received);
        }
        // 下载进度
        float progress = (float) received / total * 100;
        ImageResponseCallback response = task.response;
        if (response != null) {
            ImageResponse imageResponse = new ImageResponse(Math.round(progress));
            imageResponse.setRequest(task.request);
            response.onImageResponse(imageResponse);
        }
    }

    public static void onTransferProgress(ImageTask task, int received, int total) {
        // Unlike onDownloadProgress this checks neither upOrDown nor needsFragments, so report is
        // always updated for type 1 or 2.
        if ((task.type != 1) && (task.type != 2)) {
            return;
        }

        // 更新上报
        task.report.setProgress(received);
        ImageResponseCallback response = task.response;
        if (response != null) {
            int progress = Math.round(100.0F * received / total);
            ImageResponse imageResponse = new ImageResponse(progress);
            imageResponse.setRequest(task.request);
            response.onImageResponse(imageResponse);
        }
    }
}
