/*
 * Row for a BoothCard message, laid out from chat_listitem_booth_card on top of ChatRightItemBase.
 * createView inflates a fresh layout and caches its child views, including the inherited sending
 * and error views. bindData fills them from the card: file name, formatted size, a background
 * picked from the file type, the agent's name, and a status line, progress ring, sending indicator
 * and error icon chosen by the card's file status. A card that is still processing is registered
 * with AppMessageCache on each bind, and the animation entries kept in the inherited
 * animationStates are switched off for every other status.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.AppMessageCache;
import com.baidu.hi.entity.BoothCard;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.logic.ContactManager2;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.CircleProgressBar;

/**
 * 展位消息
 */
public class BoothCardListItem extends ChatRightItemBase {
    private View bubbleView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView statusView;
    private TextView nameView;
    private CircleProgressBar progressView;

    public BoothCardListItem(Context context, int position, ChatListView chatListView) {
        super(context, position, chatListView);
        layoutResId = R.layout.chat_listitem_booth_card;
        // 52 is the same value the base class's refreshBatchState tests against a message's
        // display type.
        type = 52;
    }

    @Override
    public void bindData() {
        // The bubble is tagged with the message key.
        bubbleView.setTag(chatInformation.getMsgKey());
        // Made visible on every bind, even when the card turns out to be null.
        statusView.setVisibility(View.VISIBLE);
        BoothCard boothCard = chatInformation.getCustomMessage();
        if (boothCard != null) {

            if (boothCard.getFileStatus() == FileStatus.PROCESSING) {
                // Registered on every bind while the card's status is PROCESSING.
                AppMessageCache.getInstance().addProcessingMessage(chatInformation);
            }
            nameView.setText(ContactManager2.getInstance().getAgentName(boothCard.getAgentId()));
            fileNameView.setText(boothCard.getFileName());
            fileSizeView.setText(FileUtil.formatFileSize(boothCard.getFileSize()));
            int bgIcon = FileUtil.getFileIconResId(boothCard.getFileType());
            bubbleView.setBackgroundResource(bgIcon);
            String status = "";
            int color = 0;
            switch (boothCard.getFileStatus()) {
                case FINISHED:
                    // An existing animation entry for this message id is set to false; an id with
                    // no entry gets none added. PENDING, FAILED and the default case repeat this
                    // step.
                    if (animationStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animationStates.put(chatInformation.getMsgId(), false);
                    }
                    sendingView.clearAnimation();

                    sendErrorView.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    sendingView.setVisibility(View.GONE);
                    status = context.getString(R.string.fshare_status_upload_done);
                    color = context.getResources().getColor(R.color.c_3);
                    break;
                case PROCESSING:
                    // Starts the sending animation and shows the ring in c_1. Any progress of 0 or
                    // below is drawn as 0, so -1 becomes 0.
                    startSendingAnimation(chatInformation);

                    status = boothCard.getProgress() + "%";
                    color = context.getResources().getColor(R.color.c_1);
                    if (boothCard.getProgress() > 0) {
                        progressView.setProgress(boothCard.getProgress());
                    } else {
                        progressView.setProgress(0);
                    }
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_1));
                    progressView.setVisibility(View.VISIBLE);
                    sendingView.setVisibility(View.VISIBLE);
                    sendErrorView.setVisibility(View.GONE);
                    break;
                case PENDING:
                    if (animationStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animationStates.put(chatInformation.getMsgId(), false);
                    }
                    sendingView.clearAnimation();
                    sendingView.setVisibility(View.GONE);
                    sendErrorView.setVisibility(View.GONE);
                    status = context.getString(R.string.fshare_status_pending);
                    color = context.getResources().getColor(R.color.c_3);
                    progressView.setCricleProgressColor(context.getResources().getColor(R.color.c_3));
                    progressView.setVisibility(View.VISIBLE);
                    // Only a positive progress is written, so 0 or less leaves the ring at
                    // whatever value it already holds.
                    if (boothCard.getProgress() > 0) {
                        progressView.setProgress(boothCard.getProgress());
                    }
                    break;

                case FAILED:
                    if (animationStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animationStates.put(chatInformation.getMsgId(), false);
                    }
                    sendingView.clearAnimation();
                    progressView.setVisibility(View.GONE);
                    final float density = context.getResources().getDisplayMetrics().density;
                    // Converts 29 dip to pixels with rounding. At density 1.5 this gives 43.5 plus
                    // 0.5, which truncates to 44.
                    nameView.setPadding((int) (29f * density + 0.5f), 0, 0, 0);

                    sendingView.setVisibility(View.GONE);
                    sendErrorView.setVisibility(View.VISIBLE);
                    status = context.getString(R.string.fshare_status_fail);
                    color = context.getResources().getColor(R.color.c_3);
                    break;

                // Any other status shows the upload-done text but leaves the sending and error
                // views as they are.
                default:
                    if (animationStates.indexOfKey(chatInformation.getMsgId()) >= 0) {
                        animationStates.put(chatInformation.getMsgId(), false);
                    }
                    sendingView.clearAnimation();
                    status = context.getString(R.string.fshare_status_upload_done);
                    color = context.getResources().getColor(R.color.c_3);
                    progressView.setVisibility(View.GONE);
            }
            statusView.setText(status);
            statusView.setTextColor(color);

        } else {
            // With no card, every text is cleared and the no-file background is used. The sending
            // and error views keep their visibility.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            statusView.setText(null);
            nameView.setText(null);
            bubbleView.setBackgroundResource(R.drawable.chat_item_file_non_selector); // 文件状态为不存在
            progressView.setVisibility(View.GONE);
        }
        // Runs in both branches, after the card fields are filled.
        refreshAvatar();
    }

    @Override
    public View createView(View convertView) {
        // convertView is ignored; every call inflates a new layout, and the row's tag is this
        // item.
        View recycleView = LayoutInflater.from(context).inflate(layoutResId, null);
        sendErrorView = recycleView.findViewById(R.id.chat_item_get_error);
        sendingView = (ImageView) recycleView.findViewById(R.id.chat_item_sending_display);
        /** 为一个FrameLayout 文件区域可点 */
        bubbleView = recycleView.findViewById(R.id.chat_item_filebubble);
        /** 文件名 */
        fileNameView = (TextView) recycleView.findViewById(R.id.chat_item_left_filename);
        /** 文件大小 */
        fileSizeView = (TextView) recycleView.findViewById(R.id.chat_item_left_filesize);
        /** 文件状态 */
        statusView = (TextView) recycleView.findViewById(R.id.chat_item_left_filestatus);
        /** 进度条 */
        progressView = (CircleProgressBar) recycleView.findViewById(R.id.chat_item_left_fileprogress);
        nameView = (TextView) recycleView.findViewById(R.id.app_name);

        recycleView.setTag(this);
        return recycleView;
    }


    /**
     * This row has no separate content view, so callers get null.
     */
    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return bubbleView;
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
