/*
 * Shows a cloud file shared by the current user as a right-side row. bindData refreshes the avatar
 * and parses the message body into file info. It then picks a view class from the file extension,
 * replaces the common container's content with that view, and wires its listeners.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * appItem 右侧云文件item
 */

public class RightCloudFileItem extends ChatRightItemBase {

    private RelativeLayout commonContainer;

    public RightCloudFileItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        layoutResId = R.layout.chat_listitem_right_common;
        type = 22;
    }

    @Override
    public void bindData() {

        refreshAvatar();
        bindCloudFile(chatInformation,this);
    }

    @Override
    public View createView(View convertView) {
        View faqView = LayoutInflater.from(context).inflate(layoutResId, null);

        commonContainer = (RelativeLayout) faqView.findViewById(R.id.common_item);

        faqView.setTag(this);
        return faqView;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public View getBubbleView() {
        return commonContainer;
    }

    @Override
    public View getErrorView() {
        return null;
    }

    @Override
    public View getPlaceholderView() {
        return null;
    }
    private void bindCloudFile(ChatInformation chatInformation, RightCloudFileItem rightCloudFileItem) {
        CloudFileInfo cloudFileInfo = CloudFileInfo.parse(chatInformation.getMsgBody());

        // When the body cannot be parsed, logs and returns without touching the container.
        if (cloudFileInfo == null) {
            LogUtil.e("ChatListitemRightCloudFile","CloudFile.parseXml return null");
            return ;
        }

        // Takes the text after the last dot, so "a.b.pdf" gives "pdf"; with no dot, lastIndexOf
        // returns -1 and the whole string is kept.
        String shortName = cloudFileInfo.fileType.substring(cloudFileInfo.fileType.lastIndexOf(".") + 1);
        int itemType = ActivityUtils.getFileType(shortName);

        // Stamps the current user's id onto the info before the file view binds it.
        cloudFileInfo.imid = AccountManager.getInstance().getCurrentImid();

        CloudFileView cloudFileLayout = createFileView(itemType);
        LogUtil.d("ChatListitemRightCloudFile","cloudfilelayout is " + cloudFileLayout);
        cloudFileLayout.bindFile(cloudFileInfo);
        // Clears earlier content so only one file view shows after a rebind; listeners are bound
        // after the view is attached.
        rightCloudFileItem.commonContainer.removeAllViews();
        rightCloudFileItem.commonContainer.addView(cloudFileLayout.itemView);
        cloudFileLayout.bindListeners(cloudFileInfo);

    }

    /**
     * Maps the type from ActivityUtils.getFileType to a view class. Values 0 to 3 pick the
     * specialised items, and -1 or any other value falls back to the plain CloudFileView.
     */
    private CloudFileView createFileView(int type) {
        CloudFileView cloudFileLayout;
        switch (type) {
            case 0:
                cloudFileLayout = new CloudMusicItem(context,this);
                break;
            case 1:
                cloudFileLayout = new CloudDocListItem(context,this);
                break;
            case 2:
                cloudFileLayout = new CloudImageItem(context,this);
                break;
            case 3:
                cloudFileLayout = new CloudMovieItem(context,this);
                break;
            case -1:
            default:
                cloudFileLayout = new CloudFileView(context,this);
                break;
        }

        return cloudFileLayout;
    }
}
