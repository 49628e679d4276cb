/*
 * Copies a message's downloaded video into the album. Checks run on the calling thread, and the
 * copy runs on TaskExecutor. Every result toast is posted to the main handler and shown on the top
 * activity.
 */
package com.baidu.hi.common.chat.action;

import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;

/**
 * 保存视频的action
 */
public class SaveVideoAction implements ChatItemAction {
    private final ChatInformation chatInformation;

    public SaveVideoAction(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    /**
     * 保存视频的入口
     */
    @Override
    public void onClick() {
        // Needs a video entity with both a file name and a path. If any of them is missing, the
        // user is told the video has not been downloaded, and no copy starts.
        final VideoEntity videoEntity = chatInformation.getVideoEntity();
        if (videoEntity == null || TextUtils.isEmpty(videoEntity.fileName)
                || TextUtils.isEmpty(videoEntity.filePath)) {
            HiApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_not_downloaded,
                            Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        File file = new File(videoEntity.filePath);
        // A path that is set but points to no existing file gets the same "not downloaded"
        // message.
        if (!file.exists()) {
            HiApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_not_downloaded,
                            Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        Runnable copyRunnable = new Runnable() {
            @Override
            public void run() {

                // The album file name is built as name, dot, extension. For example, fileName
                // "clip" and extension "mp4" give "clip.mp4". The boolean result of copyToAlbum
                // decides between the success and failure toasts.
                if (VideoEntity.copyToAlbum(videoEntity.filePath, videoEntity.fileName + "." + videoEntity.extension)) {
                    HiApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_save_success,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    HiApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseBridgeActivity.getTopActivity(), R.string.video_file_save_fail,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        };
        TaskExecutor.getInstance().execute(copyRunnable);
    }
}
