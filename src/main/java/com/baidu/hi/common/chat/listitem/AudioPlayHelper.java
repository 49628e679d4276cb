/*
 * Drives a voice message bubble. bindData stores the message and its audio object and shows the
 * duration, and a tap on the bubble calls play. play works out the audio file's path. If that path
 * is already playing, it stops playback. Otherwise it plays the file at once or, when the file is
 * not on disk, starts a download whose success callback plays it. Starting playback marks the
 * audio read and played, writes the audio body back to the message row, and makes the list adapter
 * rebind its rows.
 */
package com.baidu.hi.common.chat.listitem;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.media.AudioPlayer;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.util.Locale;

/**
 * 语音消息的气泡: 显示时长, 点一下播放语音文件 (不在本地时先下载), 再点停止.
 */
public class AudioPlayHelper {
    private final View itemView;
    private final View bubble;
    private final TextView durationText;
    private ChatInformation info;
    private AudioObject audio;

    public AudioPlayHelper(View itemView, boolean isLeft, View bubble) {
        this.itemView = itemView;
        // With no bubble given, the whole row view takes the clicks and, if it is a ViewGroup,
        // also holds the duration label.
        this.bubble = bubble != null ? bubble : itemView;
        durationText = new TextView(itemView.getContext());
        // The duration label is added only to a ViewGroup; on any other view it is created but
        // never shown.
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
        info = chatInformation;
        audio = chatInformation.getAudioObject();
        // A message without audio shows an empty label; a duration of 12 shows 12 followed by a
        // double quote mark.
        durationText.setText(audio == null ? "" : audio.duration + "\"");
    }

    public void setTextScale(float scale) {
        // The scale is added to a 14sp base, so a scale of 2 gives 16sp.
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + scale);
    }

    public View getView() {
        return bubble;
    }

    private void play() {
        // Copied to locals so the download callback keeps this tap's message and audio even if the
        // row is rebound to another message in the meantime.
        final ChatInformation info = this.info;
        final AudioObject audio = this.audio;
        if (audio == null) {
            return;
        }
        // Without a local path, the file is looked for in the audio cache under its upper-cased
        // md5 plus its type. For example, md5 ab12 with type amr gives AUDIO_CACHE_PATH followed
        // by AB12.amr.
        final String path = audio.localPath != null ? audio.localPath
                : Constant.AUDIO_CACHE_PATH + audio.md5.toUpperCase(Locale.US) + "." + audio.type;
        // Tapping the bubble whose file is playing stops it instead of restarting it.
        if (path.equals(AudioPlayer.getInstance().getPlayingPath())) {
            AudioPlayer.getInstance().setPlaying(false);
            return;
        }
        // The audio last tapped: its download, when it ends, plays it (AudioLogic.onDownloadFinished).
        ChatListAdapter.tempText = ChatListAdapter.getAudioKey(info);
        // A missing file is downloaded first, and the rows are refreshed right away so they can
        // show the download state.
        if (!new File(path).exists()) {
            AudioLogic.getInstance().downloadAudioWithCallback(audio, AccountManager.getInstance().getCurrentImid(),
                    AccountManager.getInstance().getCurrentImid(), new AudioLogic.AudioDownloadCallback() {
                        @Override
                        public ChatInformation getChatInformation() {
                            return info;
                        }

                        @Override
                        public void onSuccess() {
                            // On success the same path computed for this tap is played, posted
                            // through TaskExecutor.
                            TaskExecutor.getInstance().post(() -> start(info, audio, path));
                        }

                        @Override
                        public void onRedownload() {
                            TaskExecutor.getInstance().post(AudioPlayHelper.this::refresh);
                        }
                    });
            refresh();
            return;
        }
        start(info, audio, path);
    }

    /** Plays the file; the audio is played and read (so stored), its row without its unread dot. */
    private void start(ChatInformation info, AudioObject audio, String path) {
        // The key passed with the path is the same one this tap stored in
        // ChatListAdapter.tempText.
        AudioPlayer.getInstance().play(ChatListAdapter.getAudioKey(info), path);
        audio.isRead = true;
        audio.played = true;
        // Only the msg_body column of this message id is rewritten, with the audio's XML that now
        // carries the read and played flags.
        MessageDBUtil.forCurrentUser().updateColumn(info.getMsgId(), "msg_body", audio.toXml());
        refresh();
    }

    /** Binds the rows again (the download's spinner, the unread dot). */
    private void refresh() {
        ((BaseChatListItem) itemView.getTag()).getChatListView().getListAdapter().notifyDataSetChanged();
    }
}
