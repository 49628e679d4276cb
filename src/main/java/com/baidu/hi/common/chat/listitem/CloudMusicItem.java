/*
 * Cloud file item for audio whose icon reflects playback. It shows a stop icon while AudioPlayer
 * is playing this file's local path, a play icon when a local path exists otherwise, and the plain
 * music icon when no local path is known.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;

import com.baidu.hi.R;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.media.AudioPlayer;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

public class CloudMusicItem extends CloudFileView {
    public CloudMusicItem(Context context, BaseChatListItem chatListItem) {
        super(context, chatListItem);
    }

    @Override
    public void bindFile(CloudFileInfo fileInfo) {
        super.bindFile(fileInfo);

        //播放时的播放按钮变成暂停图标按钮
        String fileName = ActivityUtils.getLocalPath(fileInfo);
        // A null or empty local path leaves nothing to compare against the player, so the plain
        // music icon is used.
        if ((fileName != null) && (fileName.length() > 0)) {
            String playPath = AudioPlayer.getInstance().getPlayingPath();
            LogUtil.i("CloudMusicFile", "----==== cloud music playPath = " + playPath);
            LogUtil.i("CloudMusicFile", "----==== cloud music fileName = " + fileName);
            // An exact string match between the player's current path and this file's local path
            // decides the stop icon.
            if (playPath != null && playPath.equals(fileName))
                thumbView.setImageResource(R.drawable.cloud_icon_music_stop);
            else {
                if ((new File(fileName)).exists()) {
                    thumbView.setImageResource(R.drawable.cloud_icon_music_play);
                } else {
                    thumbView.setImageResource(R.drawable.cloud_icon_music_play);
                }
            }
        } else {
            thumbView.setImageResource(R.drawable.cloud_icon_music);
        }
    }
}
