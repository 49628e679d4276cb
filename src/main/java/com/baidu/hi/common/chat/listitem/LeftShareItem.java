/*
 * Shows a received share message as a card with a title, a description or link, a thumbnail and an
 * optional row naming the app it came from. createView stores the child views, and bindData fills
 * them and applies text sizes from a base table plus getTextScale. When the message has an app id,
 * bindData asks ShareLogic for the app details, and the answer can arrive after the item has been
 * reused for another message. showAppInfo therefore posts the update to the main thread and
 * compares bindGeneration, which each bind increments, against the value captured when the request
 * began, dropping outdated answers.
 */
package com.baidu.hi.common.chat.listitem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 *  分享消息（左侧）
 * 
 */
public class LeftShareItem extends ChatAppItemBase implements ShareLogic.ShareAppCallback {
    
    /**
     * Base sizes in dip for the title, description and app name, in that order; bindData adds
     * getTextScale to each, so a scale of 2 gives 18, 16 and 14.
     */
    private static final float[] TEXT_SIZES = new float[] { 16, 14, 12 };
    
    private LinearLayout shareLayout;
    private TextView titleText;
    private TextView desText;
    private SimpleDraweeView thumbImage;
    
    TextView appNameText;
    SimpleDraweeView appIconImage;
    LinearLayout appLayout;
    
    /**
     * Tied to the main looper so that showAppInfo's view changes run on the UI thread, whichever
     * thread delivers the fetch result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    /**
     * Counts binds on the main thread, so an app-info answer for an earlier message is ignored.
     */
    private int bindGeneration;
    
    /**
     * 构造Item
     * 
     * @param context
     *            上下文
     * @param viewId
     *            view id
     * @param chatListView
     *            ListView
     */
    public LeftShareItem(final Context context, final int viewId, final ChatListView chatListView) {
        super(context, viewId, chatListView);
        layoutResId = R.layout.chat_listitem_left_share;
        type = chatInformation.getDisplayMsgType();
    }
    
    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData() {
        
        // Incremented on every bind and captured for this bind's fetch; once the item is bound
        // again, answers carrying this number no longer match and are ignored.
        final int generation = ++bindGeneration;
        ShareMessage shareMessage = this.chatInformation.getShareMessage();
        if (null != shareMessage) {
            
            // 赋值
            if (null == shareMessage.getTitle() || "".equals(shareMessage.getTitle().trim())) {
                // A null or blank title shows the literal text "undefined".
                titleText.setText("undefined");
            } else {
                titleText.setText(shareMessage.getTitle());
            }
            
            // A missing link is replaced with a default on the message object itself, so the
            // description fallback below and later readers of the message see it.
            if (null == shareMessage.getLink() || "".equals(shareMessage.getLink().trim())) {
                shareMessage.setLink("www.baidu.com");
            }
            
            // A blank description falls back to showing the link.
            if (null == shareMessage.getDescription() || "".equals(shareMessage.getDescription().trim())) {
                desText.setText(shareMessage.getLink());
            } else {
                desText.setText(shareMessage.getDescription());
            }
            
            if (ContentType.WEB == shareMessage.getContentType()) {
                desText.setTextColor(this.context.getResources().getColor(R.color.c_3));
            }
            
            bindGroupName(chatInformation);
            // 设置缩略图
            String localImg = shareMessage.getLocalImagePath();
            // With a local image path, the thumbnail is decoded from the message's thumb bytes,
            // and it is left unchanged if there are none. Without a path, it is loaded from the
            // thumb URL.
            if (null != localImg && localImg.length() > 0) {
                byte[] data = shareMessage.getThumbData();
                if (null != data && data.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    thumbImage.setImageBitmap(bitmap);
                }
            } else {
                ImageLoader.getInstance().loadShareThumb(shareMessage.getThumbUrl(), thumbImage);
            }
            
            // The anonymous callback carries this bind's generation instead of reading the field,
            // so a reply that comes after a rebind is dropped. Without an app id the app row is
            // hidden straight away.
            if (shareMessage.getAppId() != null && shareMessage.getAppId().length() != 0) {
                ShareLogic.getInstance().fetchAppInfo((Activity) this.context, shareMessage.getAppId(),
                        new ShareLogic.ShareAppCallback() {
                            @Override
                            public void onAppInfo(final AppInfo appInfo) {
                                showAppInfo(generation, appInfo);
                            }
                            
                            @Override
                            public void onFail(final int errorCode, final String errorString) {
                                // A failed fetch hides the app row, the same as a null answer.
                                showAppInfo(generation, null);
                            }
                        });
            } else {
                appLayout.setVisibility(View.GONE);
            }
            
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[0] + getTextScale());
            desText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[1] + getTextScale());
            appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZES[2] + getTextScale());
            // 设置头像
            super.bindAvatar(chatInformation);
        }
    }
    
    @Override
    public View createView(final View view) {
        // 获取组件
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View convertView = inflater.inflate(this.layoutResId, null);
        
        avatarView = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_text_head);
        titleText = (TextView) convertView.findViewById(R.id.chat_item_left_share_title);
        desText = (TextView) convertView.findViewById(R.id.chat_item_left_share_des);
        thumbImage = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_share_thumb);
        appLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_share_app);
        shareLayout = (LinearLayout) convertView.findViewById(R.id.chat_item_left_share_layout);
        appNameText = (TextView) convertView.findViewById(R.id.chat_item_left_app_name);
        appIconImage = (SimpleDraweeView) convertView.findViewById(R.id.chat_item_left_app_icon);
        displayName = (TextView) convertView.findViewById(R.id.chat_item_left_text_nickname);
        convertView.setTag(this);
        return convertView;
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
    public View getPlaceholderView() {
        return null;
    }
    
    /**
     * These interface callbacks pass the generation current at call time, so their update is
     * dropped only if a bind happens before the posted runnable runs.
     */
    @Override
    public void onAppInfo(final AppInfo appInfo) {
        showAppInfo(bindGeneration, appInfo);
    }
    
    @Override
    public void onFail(final int errorCode, final String errorString) {
        showAppInfo(bindGeneration, null);
    }
    
    /**
     * On the main thread, shows the app row (or hides it for null) unless the item was bound to
     * another message since the given bind.
     */
    private void showAppInfo(final int generation, final AppInfo appInfo) {
        // The comparison runs inside the posted runnable on the main thread, where bindData
        // changes bindGeneration, so it sees the latest bind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != bindGeneration) {
                    return;
                }
                if (appInfo == null) {
                    appLayout.setVisibility(View.GONE);
                    return;
                }
                appLayout.setVisibility(View.VISIBLE);
                appNameText.setText(appInfo.getAppName());
                ImageLoader.getInstance().loadEappIcon(appInfo.getIconUrl(), appIconImage);
            }
        });
    }
    
}
