/*
 * Shows an incoming shared-app message: a picture, the sender's avatar and name, and a strip
 * naming the source app. bindData loads the picture from its name plus suffix. If the message
 * carries an app id, it asks ShareLogic for the app info, with this item as the callback.
 * onAppInfo then fills the strip and onFail hides it. Both callbacks post their view changes
 * through a main-looper Handler, so the views are touched on the UI thread no matter which thread
 * calls back. createView must run before either path, because both use the views it assigns.
 */
package com.baidu.hi.common.chat.listitem;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftShareAppItem extends ChatLeftImageItem implements ShareLogic.ShareAppCallback {

    /**
     * 分享应用消息item
     * @param mContext context
     * @param msgType 消息类型
     * @param listView listView
     */
    public ChatLeftShareAppItem(Context mContext, int msgType, ChatListView listView) {
        super(mContext, msgType, listView);
        this.layoutResId = R.layout.chat_listitem_left_share_img;
        // Read inside the constructor, so it relies on the super constructor having already set
        // chatInformation.
        type = chatInformation.getDisplayMsgType();
    }

    /**
     * 为item各控件绑定数据
     */
    @Override
    public void bindData() {
        ShareMessage shareMessage = chatInformation.getShareMessage();
        // A message without a share payload leaves every view as it was.
        if (shareMessage != null) {
            bindDisplayName(chatInformation);
            super.bindAvatar(chatInformation);
            loadImageByUrl(chatInformation, shareMessage.getImageName() + shareMessage.getImageSuffix(), imageView);

            // A null or empty app id hides the strip without making any request.
            if (shareMessage.getAppId() != null && shareMessage.getAppId().length() != 0) {
                // The cast requires the item's context to be an Activity; any other Context throws
                // ClassCastException.
                ShareLogic.getInstance().fetchAppInfo((Activity) context, shareMessage.getAppId(), this);
            } else {
                shareAppLayout.setVisibility(View.GONE);
            }
            // Unit 1 is dp: base 12 plus the user's text scale, so a scale of 2 gives 14dp.
            appNameView.setTextSize(1, baseTextSizes[0] + getTextScale());
        }
    }

    /**
     * 初始化item各控件
     * @param convertView view
     * @return view
     */
    @Override
    public View createView(View convertView) {
        View v = LayoutInflater.from(context).inflate(layoutResId, null);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_head);
        imageView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_text_img);
        displayName = (TextView) v.findViewById(R.id.chat_item_left_text_nickname);
        displayName.setVisibility(View.GONE);
        shareAppLayout = (LinearLayout) v.findViewById(R.id.chat_item_left_share_app);
        appNameView = (TextView) v.findViewById(R.id.chat_item_left_app_name);
        appIconView = (SimpleDraweeView) v.findViewById(R.id.chat_item_left_app_icon);

        v.setTag(this);
        return v;
    }

    @Override
    public void onAppInfo(final AppInfo appInfo) {
        // Captures appInfo so the posted Runnable can read it later on the main thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                shareAppLayout.setVisibility(View.VISIBLE);
                appNameView.setText(appInfo.getAppName());

                ImageLoader.getInstance().loadEappThumb(appInfo.getIconUrl(), appIconView);
            }
        });
    }

    @Override
    public void onFail(int errCode, String msg) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                shareAppLayout.setVisibility(View.GONE);
            }
        });
    }

    SimpleDraweeView appIconView;
    TextView appNameView;
    LinearLayout shareAppLayout;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Base sizes in dp before the user's text scale is added; index 0 is the app name label.
     */
    private static final float[] baseTextSizes = {
            12f, // appnameView
    };
}
