/*
 * Shows an image sent by the current user together with an upload progress label. bindData loads
 * the preview URL into the image view and builds a task name from the URL and message ids.
 * updateProgress then sets the error view and progress label from the message's send status.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 展示图片 右侧消息
 */

public class RightImageItem extends ChatRightItemBase {

    SimpleDraweeView imageView;
    TextView progressText;

    public RightImageItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        layoutResId = R.layout.chat_listitem_right_img;
        type = 3;
    }

    @Override
    public View createView(View convertView) {
        View vew = LayoutInflater.from(context).inflate(layoutResId, null);
        imageView = (SimpleDraweeView) vew.findViewById(R.id.chat_item_right_img);
        sendErrorView = vew.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) vew.findViewById(R.id.chat_item_sending_display);
        progressText = (TextView) vew.findViewById(R.id.chat_item_right_img_progress);
        vew.setTag(this);
        return vew;
    }

    @Override
    public void bindData() {
        String imageUrl = chatInformation.getPreviewUrl();
        loadImageByUrl(chatInformation, imageUrl, imageView);

        // Key for this upload: the URL, base id, server id, sub id and cut count, joined with no
        // separator.
        String taskName = imageUrl + chatInformation.getBaseMsgId() + chatInformation.getServerMsgId() + chatInformation.getSubId()
                + chatInformation.getCutCount();
        updateProgress(chatInformation, taskName);

        super.refreshAvatar();
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return imageView;
    }

    @Override
    public View getErrorView() {
        return sendErrorView;
    }

    @Override
    public View getPlaceholderView() {
        // The image view doubles as the placeholder, so it is the same view as the bubble.
        return imageView;
    }

    /**
     * Status 1 hides both the error view and the label (text 100%); 2, 3 and 5 show the label at
     * 0%; 4 shows it at 100%; any other status shows the error view and hides the label. In every
     * case the sending view is then hidden and the error view made clickable.
     */
    void updateProgress(ChatInformation info, String taskName) {
        // Tags the label with the task key, tying it to this particular upload.
        progressText.setTag("tag_overlay" + taskName);
        switch (info.sentStatus) {
            case 1:

                sendErrorView.setVisibility(View.GONE);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 100));
                progressText.setVisibility(View.GONE);

                break;
            case 2:
            case 3:
            case 5:

                sendErrorView.setVisibility(View.GONE);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.VISIBLE);

                break;
            case 4:

                sendErrorView.setVisibility(View.GONE);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 100));
                progressText.setVisibility(View.VISIBLE);

                break;
            default:

                sendErrorView.setVisibility(View.VISIBLE);
                progressText.setText(String.format(context.getString(R.string.upload_image_percent), 0));
                progressText.setVisibility(View.GONE);

                break;
        }

        sendingView.setVisibility(View.GONE);

        sendErrorView.setClickable(true);
    }

}
