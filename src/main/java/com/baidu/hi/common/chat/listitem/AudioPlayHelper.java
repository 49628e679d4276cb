package com.baidu.hi.common.chat.listitem;

import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;

/**
 * 语音消息的气泡: 显示时长, 点一下播放本地的语音文件, 再点停止.
 */
public class AudioPlayHelper {
    private static MediaPlayer player;
    private final View bubble;
    private final TextView durationText;
    private AudioObject audio;

    public AudioPlayHelper(View itemView, boolean isLeft, View bubble) {
        this.bubble = bubble != null ? bubble : itemView;
        durationText = new TextView(itemView.getContext());
        if (this.bubble instanceof ViewGroup) {
            ((ViewGroup) this.bubble).addView(durationText);
        }
        this.bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    public void bindData(ChatInformation chatInformation) {
        audio = chatInformation.getAudioObject();
        durationText.setText(audio == null ? "" : audio.duration + "\"");
    }

    public void setTextScale(float scale) {
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + scale);
    }

    public View getView() {
        return bubble;
    }

    private void play() {
        if (player != null) {
            player.release();
            player = null;
            return;
        }
        if (audio == null || audio.localPath == null) {
            return;
        }
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(audio.localPath);
            mp.prepare();
            mp.start();
            player = mp;
            audio.isRead = true;
            audio.played = true;
        } catch (IOException e) {
            LogUtil.e("AudioPlayHelper", "play " + audio.localPath, e);
        }
    }
}
