/*
 * Renders an outgoing link or content share card with a title, description, thumbnail and an
 * optional source-app badge. createView inflates the layout and stores the views as fields;
 * bindData fills them from the chat's ShareMessage and does nothing if there is none. The badge is
 * filled asynchronously: bindData hands this item to ShareLogic.fetchAppInfo as its
 * ShareAppCallback, and onAppInfo or onFail post the result to the main thread. The card layout
 * serves as both content and bubble view, and there is no placeholder view.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.logic.ShareLogic.ShareAppCallback;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 聊天界面-文件-转发消息子项布局
 * 当前消息item的创建和刷新类
 */
public class RightShareListItem extends ChatRightItemBase implements ShareAppCallback {

    private TextView titleText;
    private TextView descText;
    private SimpleDraweeView thumbImage;
    private LinearLayout shareLayout;

    LinearLayout appLayout;
    TextView appNameText;
    SimpleDraweeView appIconImage;

    /**
     * Base dip sizes for title, description and app name, in that order; getTextScale is added to
     * each on bind, so a scale of 0 gives 16, 14 and 12.
     */
    private final static float[] textSizes2 = new float[]{16, 14, 12};
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RightShareListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutResId = R.layout.chat_listitem_right_share;
        // Fixed regardless of the type argument.
        this.type = 14;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData() {
        final ShareMessage shareMessage = chatInformation.getShareMessage();
        if (shareMessage != null) {
            titleText.setText(shareMessage.getTitle());
            // A null or whitespace-only description falls back to the link URL, so the second line
            // shows the link instead.
            if (shareMessage.getDescription() == null || shareMessage.getDescription().trim().length() == 0) {
                descText.setText(shareMessage.getLinkUrl());
            } else {
                descText.setText(shareMessage.getDescription());
            }
            // The c_3 color is applied only for web content; other types keep whatever color the
            // view already has.
            if (ContentType.WEB == shareMessage.getContentType()) {
                descText.setTextColor(context.getResources().getColor(R.color.c_3));
            }
            // Presence is checked on getThumbData but the bitmap is decoded from getThumbBytes; if
            // those bytes are null or empty the thumbnail is left untouched and the thumb URL is
            // not tried.
            if (shareMessage.getThumbData() != null && shareMessage.getThumbData().length > 0) {
                byte[] bytes = shareMessage.getThumbBytes();
                if (bytes != null && bytes.length > 0) {
                    thumbImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            } else {
                ImageLoader.getInstance().loadShareThumb(shareMessage.getThumbUrl(), thumbImage);
            }

            // A null or empty app id hides the badge now; otherwise its visibility changes only
            // when the callback arrives.
            if (shareMessage.getAppId() == null || shareMessage.getAppId().length() == 0) {
                appLayout.setVisibility(View.GONE);
            } else {
                ShareLogic.getInstance().fetchAppInfo((Activity) context, shareMessage.getAppId(), this);
            }
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes2[0] + getTextScale());
            descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes2[1] + getTextScale());
            appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes2[2] + getTextScale());
            super.refreshAvatar();
            super.setSendDisplay2(chatInformation);
        }
    }

    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        titleText = (TextView) view.findViewById(R.id.chat_item_right_share_title);
        descText = (TextView) view.findViewById(R.id.chat_item_right_share_des);
        thumbImage = (SimpleDraweeView) view.findViewById(R.id.chat_item_right_share_thumb);
        shareLayout = (LinearLayout) view.findViewById(R.id.chat_item_right_share_layout);

        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView)view.findViewById(R.id.chat_item_sending_display);

        appLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_share_app);
        appNameText = (TextView) view.findViewById(R.id.chat_item_left_app_name);
        appIconImage = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_app_icon);

        view.setTag(this);
        return view;
    }


    @Override
    public View getContentView() {
        return shareLayout;
    }


    @Override
    public View getBubbleView() {
        return shareLayout;
    }


    @Override
    public View getErrorView() {
        return sendErrorView;
    }


    /**
     * Returns null because this card has no placeholder view.
     */
    @Override
    public View getPlaceholderView() {
        return null;
    }

    @Override
    public void onAppInfo(final AppInfo appInfo) {
        // Posted to the main looper so the badge is shown with the app's name and icon on the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                appLayout.setVisibility(View.VISIBLE);
                appNameText.setText(appInfo.getAppName());
                ImageLoader.getInstance().loadEappThumb(appInfo.getIconUrl(), appIconImage);
            }
        });
    }

    @Override
    public void onFail(final int errCode, final String reason) {
        // Any failure hides the badge; the error code and reason are not used.
        handler.post(new Runnable() {
            @Override
            public void run() {
                appLayout.setVisibility(View.GONE);
            }
        });
    }
}
