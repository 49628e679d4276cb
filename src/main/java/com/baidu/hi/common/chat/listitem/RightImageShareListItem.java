/*
 * Renders an outgoing shared-image chat message with an optional source-app badge. createView
 * inflates the layout and stores its views in fields. bindData then loads the image, updates
 * transfer progress and, when the share names an app, asks ShareLogic for that app's info, passing
 * this item as the callback. onAppInfo and onFail later fill or hide the badge on the main thread,
 * so the badge state depends on when that callback arrives relative to the bind.
 */
package com.baidu.hi.common.chat.listitem;

import android.app.Activity;
import android.content.Context;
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
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class RightImageShareListItem  extends RightImageItem implements ShareAppCallback{

    LinearLayout appLayout;
    TextView appNameText;
    SimpleDraweeView appIconImage;

    /**
     * Base size in dip for the app name; getTextScale is added on bind, so 12 plus a scale of 2
     * gives 14.
     */
    private final static float[] textSizes3 = new float[]{12};
    /**
     * Bound to the main looper so callback results touch views on the UI thread, whatever thread
     * delivers them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RightImageShareListItem(Context context, int type, ChatListView chatListView) {
        super(context, type, chatListView);
        this.layoutResId = R.layout.chat_listitem_right_img_share;
        // Fixed regardless of the type argument passed in.
        this.type = 28;
    }

    @Override
    public View createView(View contentView) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, null);
        imageView = (SimpleDraweeView) view.findViewById(R.id.chat_item_right_img);
        sendErrorView = view.findViewById(R.id.chat_item_right_send_error);
        sendingView = (ImageView)view.findViewById(R.id.chat_item_sending_display);
        progressText = (TextView)view.findViewById(R.id.chat_item_right_img_progress);

        appLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_share_app);
        appNameText = (TextView) view.findViewById(R.id.chat_item_left_app_name);
        appIconImage = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_app_icon);

        view.setTag(this);
        return view;
    }

    @Override
    public void bindData() {
        final ShareMessage shareMessage = chatInformation.getShareMessage();
        if (shareMessage != null) {
            loadImageByUrl(chatInformation, shareMessage.getImageDir() + shareMessage.getImageName(), imageView);
            // The key joins image path, sender, receiver, message id and cut count with no
            // separators, and is passed to updateProgress with the chat information.
            String key = shareMessage.getImageDir() + shareMessage.getImageName() + chatInformation.from +
                    chatInformation.toId + chatInformation.getMsgId() + chatInformation.getCutCount();
            updateProgress(chatInformation, key);

            // A null or empty app id hides the badge here; for a non-empty id visibility is left
            // as it is until onAppInfo or onFail runs.
            if (shareMessage.getAppId() == null || shareMessage.getAppId().length() == 0) {
                appLayout.setVisibility(View.GONE);
            } else {
                ShareLogic.getInstance().fetchAppInfo((Activity) context, shareMessage.getAppId(), this);
            }
            appNameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizes3[0] + getTextScale());
            super.refreshAvatar();
        }
    }

    @Override
    public void onAppInfo(final AppInfo appInfo) {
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                appLayout.setVisibility(View.GONE);
            }
        });
    }
}
