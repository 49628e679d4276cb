/*
 * Shows a GIF sticker sent by the current user, read from the app's assets by its preview path.
 * bindData reads only the asset's dimensions to size the view, then asks ImageLoader to load the
 * asset and updates the send status display.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * 自己发送的gif显示
 */
public class RightGifItem extends ChatRightItemBase {

    private SimpleDraweeView gifView;

    public RightGifItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        this.layoutResId = R.layout.chat_listitem_right_gif;
        type = 18;
    }

    @Override
    public void bindData() {
        super.refreshAvatar();
        // Target length for the shorter side, a sixth of the screen width; on a 1080 px wide
        // screen it is 180.
        final int maxLen = ScreenMetrics.getInstance().getScreenWidth() / 6;
        ResizeOptions resizeOptions;
        final ViewGroup.LayoutParams layoutParams = gifView.getLayoutParams();
        final InputStream is;
        try {
            is = context.getAssets().open(chatInformation.getPreviewUrl());
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only, so no bitmap memory is allocated.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeStream(is, null, options);
            // When either bound reads zero, wraps content with a minimum square of maxLen and
            // loads without resizing.
            if (options.outWidth == 0 || options.outHeight == 0) {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                gifView.setMinimumWidth(maxLen);
                gifView.setMinimumHeight(maxLen);
                resizeOptions = null;
            } else {
                // The shorter side becomes maxLen and the aspect ratio is kept: with maxLen 180,
                // 400x200 gives 360x180 and 200x400 gives 180x360.
                if (options.outWidth >= options.outHeight) {
                    layoutParams.width = (int) ((float) options.outWidth / options.outHeight * maxLen);
                    layoutParams.height = maxLen;
                }
                else {
                    layoutParams.width = maxLen;
                    layoutParams.height = (int) ((float) options.outHeight / options.outWidth * maxLen);
                }
                resizeOptions = new ResizeOptions(layoutParams.width, layoutParams.height);
            }
            is.close();
        } catch (IOException e) {
            // A missing or unreadable asset falls back to the same wrap-content sizing used for an
            // unknown size.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gifView.setMinimumWidth(maxLen);
            gifView.setMinimumHeight(maxLen);
            resizeOptions = null;
        }
        gifView.setLayoutParams(layoutParams);
        ImageLoader.getInstance().loadAssetImage(chatInformation.getPreviewUrl(), resizeOptions, gifView, maxLen);
        super.setSendDisplay2(chatInformation);
    }

    /**
     * Caches the sticker view plus the send error and sending indicators that the other getters
     * return.
     */
    @Override
    public View createView(View convertView) {
        View gifView = LayoutInflater.from(context).inflate(layoutResId, null);

        this.gifView = (SimpleDraweeView) gifView.findViewById(R.id.chat_item_right_gif);
        sendErrorView = gifView.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView) gifView.findViewById(R.id.chat_item_sending_display);
        gifView.setTag(this);
        return gifView;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return gifView;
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
