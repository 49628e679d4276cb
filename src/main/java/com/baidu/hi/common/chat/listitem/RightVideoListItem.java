/*
 * Renders a video message on the sender's side of the chat list. createView inflates the layout
 * and caches the thumbnail, progress, size, duration, play-icon and cancel views. bindData loads
 * the thumbnail through ListAdapterForwarder and sizes it between the ScreenMetrics small and
 * large sizes. It then picks which overlays to show from the active TransactionCluster, looked up
 * by message id and type, and from the send status. It also registers the progress bar and text in
 * ClusterRegistry under "chatId@msgKey" so transfer progress can reach them after binding.
 * initListener attaches click handling to the thumbnail, which serves as the bubble.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.click.ChatItemBinder;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.video.download.TransactionCluster;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.progress.CustomProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * <p/>
 * 聊天列表中右面的视频消息视图类
 *
 */
public class RightVideoListItem extends ChatRightItemBase {

    /**
     * Forwards thumbnail loading through the chat list; created once per item in the constructor.
     */
    private final ListAdapterForwarder videoLoader;

    /**
     * 视频缩略图显示
     */
    private SimpleDraweeView thumbnailImage;

    /**
     * 发送等待时显示
     */
    private ProgressBar indeterminateBar;

    /**
     * 整体下载进度显示
     */
    private CustomProgressBar progressBar;

    /**
     * 等待上传时文字显示
     */
    private TextView cancelText;

    /**
     * 分段下载进度显示
     */
    private TextView progressTxt;

    /**
     * 视频大小显示
     */
    private TextView sizeText;

    /**
     * 播放时长显示
     */
    private TextView durationText;

    /**
     * 播放图标显示
     */
    private ImageView playIcon;


    /**
     * Fixes the layout and item view type 46 for every instance.
     */
    public RightVideoListItem(Context context, int chatType, ChatListView chatListView) {
        super(context, chatType, chatListView);
        layoutResId = R.layout.chat_listitem_right_video;
        type = 46;
        videoLoader = new ListAdapterForwarder();
    }

    /**
     * 取消等待的文字视图
     */
    public View getCancelView() {
        return cancelText;
    }
    /**
     * 将聊天选中图片ImageView获取出来
     */
    public View getImageView() {
        return thumbnailImage;
    }

    @Override
    public void bindData() {
        super.refreshAvatar();
        final VideoEntity videoEntity = chatInformation.getVideoEntity();
        if (videoEntity != null) {
            String uuid = videoEntity.thumbName + ".jpg";
            //绑定唯一的标识
            thumbnailImage.setTag(uuid + chatInformation.getMsgCtime() + chatInformation.getClientMsgId() + chatInformation.getSentStatus()+chatInformation.getCutCount());
            // The tag joins file name, creation time, client message id, send status and cut
            // count, so a change in any of them gives a new tag. Clearing the drawable keeps an
            // old thumbnail from showing while the new one loads.
            thumbnailImage.setImageDrawable(null);
            videoLoader.forwardToAdapter(chatListView, chatInformation,videoEntity.thumbName + ".jpg", thumbnailImage, true);
            // A null cluster means no transfer is active for this message.
            TransactionCluster cluster = ClusterRegistry.getInstance().getActiveCluster(chatInformation.getMsgId(), chatInformation.getMsgType());
            VideoEntity.resizeThumbnail(thumbnailImage, videoEntity.thumbWidth, videoEntity.thumbHeight,
                    ScreenMetrics.getInstance().getSmallSize(), ScreenMetrics.getInstance().getLargeSize());
            // Size is hidden when videoStatus is 1 or the size is not positive; otherwise 1048576
            // bytes shows as a formatted size such as "1.0 MB".
            if (videoEntity.videoStatus==1||videoEntity.videoSize<=0){
                sizeText.setVisibility(View.GONE);
            } else {
                sizeText.setVisibility(View.VISIBLE);
                sizeText.setText(Formatter.formatFileSize(context, videoEntity.videoSize));
            }
            // With no active transfer the item looks finished: play icon and duration shown, every
            // progress view hidden.
            if(null == cluster) {
                playIcon.setVisibility(View.VISIBLE);
                indeterminateBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                cancelText.setVisibility(View.GONE);
            } else {
                int stage = cluster.getCurrentIndex();
                int state = cluster.getState();
                int ctype = cluster.getType();
                // States 1, 2 and 3 look the same as no transfer; any other state shows the cancel
                // text and some form of progress.
                if (state == 3 || state == 1 || state == 2) {
                    playIcon.setVisibility(View.VISIBLE);
                    indeterminateBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    progressTxt.setVisibility(View.GONE);
                    durationText.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                } else {
                    playIcon.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    // Only stage 3 of a type 1 cluster gets the determinate bar, reset to 0%;
                    // every other case shows the spinner.
                    if(stage == 3 && ctype == 1) {
                        indeterminateBar.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        progressTxt.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0.0f);
                        progressTxt.setText("0%");
                    } else {
                        indeterminateBar.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        progressTxt.setVisibility(View.GONE);
                    }
                }
            }

            // Send statuses 1 through 5 hide the error icon; any other value, 0 for example, shows
            // it.
            switch (chatInformation.getSentStatus()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    sendErrorView.setVisibility(View.GONE);
                    break;
                default:
                    sendErrorView.setVisibility(View.VISIBLE);
                    break;
            }

            durationText.setText(VideoEntity.formatDuration(videoEntity.duration));
            // The key joins chat id and message key, so chat 7 with key "k" gives "7@k"; the same
            // key is used for the tags and the registry entries.
            progressBar.setTag(chatInformation.getChatId() + "@" + chatInformation.getMsgKey());
            progressTxt.setTag(chatInformation.getChatId() + "@" + chatInformation.getMsgKey());

            // Registration happens on every bind, so the registry holds the views last bound for
            // this key.
            ClusterRegistry.getInstance().putProgressBar(chatInformation.getChatId() + "@" + chatInformation.getMsgKey(), progressBar);
            ClusterRegistry.getInstance().putProgressText(chatInformation.getChatId() + "@" + chatInformation.getMsgKey(), progressTxt);
            // Logs duration, state and stage only while a transfer is active.
            if (null != cluster) {
                LogUtil.d("chat_list_item_video",
                        "time->" + videoEntity.duration
                                + "|state->" + cluster.getState()
                                + "|stage->" + cluster.getCurrentIndex());
            }

        }
    }

    @Override
    public View createView(View convertView) {
        // The passed convertView is replaced by a fresh inflation each time.
        convertView = LayoutInflater.from(context).inflate(layoutResId, null);
        // 缩略图
        thumbnailImage = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_right_img);
        // 消息发送错误
        sendErrorView = convertView.findViewById(R.id.chat_item_right_send_error);
        // 发送中进度显示，等待转圈
        indeterminateBar = (ProgressBar) convertView.findViewById(R.id.chat_item_right_video_indeterminate_pbr);
        // 发送中进度显示，下载分段进度条
        progressBar = (CustomProgressBar) convertView.findViewById(R.id.chat_item_right_video_progress_pbr);
        // 发送中进度显示，下载分段进度百分比
        progressTxt = (TextView) convertView.findViewById(R.id.chat_item_right_video_progress_txt);
        // 视频大小
        sizeText = (TextView) convertView.findViewById(R.id.chat_item_right_video_size_txt);
        // 视频播放时长
        durationText = (TextView) convertView.findViewById(R.id.chat_item_right_video_duration_txt);
        // 播放图标显示
        playIcon = (ImageView) convertView.findViewById(R.id.chat_item_right_video_play_icon);
        // 消息发送提示
        sendingView = (ImageView) convertView.findViewById(R.id.chat_item_sending_display);
        // 取消等待
        cancelText = (TextView) convertView.findViewById(R.id.chat_item_right_video_cancel_txt);
        // The sending indicator starts hidden, and bindData never shows it for this item.
        sendingView.setVisibility(View.GONE);
        convertView.setTag(this);
        // Auto-sizes the size and duration texts between 1 and 12 dip in 1-dip steps, where unit 1
        // is TypedValue.COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(sizeText, 1, 12, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(durationText, 1, 12, 1, 1);
        return convertView;
    }

    @Override
    public void initListener() {
        // Binds the click handler to the thumbnail before the base class adds its own listeners.
        ChatItemBinder binder = new ChatItemBinder(context, this);
        binder.bind(getBubbleView());
        super.initListener();
    }

    /**
     * There is no separate content view; the thumbnail acts as the bubble.
     */
    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return thumbnailImage;
    }

    @Override
    public View getErrorView() {
        return sendErrorView;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }
}
