/*
 * Shows an incoming cloud-file message row. Each bind parses the message body into a CloudFileInfo
 * and chooses a file view class from the extension of its file type. It fills that view with the
 * parsed info and the sender's uid, swaps it into the row's container and then attaches its
 * listeners. A parsing failure is logged and leaves the container as it was. The nickname is
 * hidden at inflation, and bindDisplayName runs after the file view has loaded.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.CloudFileInfo;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftCloudFileItem extends ChatAppItemBase {

	private RelativeLayout cloudFileContainer;

	public ChatLeftCloudFileItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		this.layoutResId = R.layout.chat_listitem_left_common;
		this.type = 16;
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
		cloudFileContainer = (RelativeLayout) view.findViewById(R.id.common_item);
		displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
		displayName.setVisibility(View.GONE);
		view.setTag(this);
		
		return view;
	}
	
	@Override
	public View getContentView() {
		return null;
	}
	
	@Override
	public View getBubbleView() {
		return cloudFileContainer;
	}
	
	@Override
	public View getPlaceholderView() {
		return null;
	}
	
	@Override
	public void bindData()
	{
		super.bindAvatar(chatInformation);
		
		loadCloudFile(chatInformation, ChatLeftCloudFileItem.this);
		bindDisplayName(chatInformation);
	}
	
	/**
	 * 加载云盘视图布局
	 * @param chatInformation
	 * @param cloudFileItem ChatLeftCloudFileItem
	 */
	private void loadCloudFile(ChatInformation chatInformation, ChatLeftCloudFileItem cloudFileItem) {
		CloudFileInfo cloudFileInfo = CloudFileInfo.parse(chatInformation.getMsgBody());
		if (cloudFileInfo == null) {
			LogUtil.e("ChatListitemLeftCloudFile", "CloudFile.parseXml return null");
			return;
		}
		// This takes the text after the last dot, so "report.pdf" gives "pdf"; with no dot
		// lastIndexOf returns -1, and the whole string is used.
		String extension = cloudFileInfo.fileType.substring(cloudFileInfo.fileType.lastIndexOf(".") + 1);
		int fileType = ActivityUtils.getFileTypeIndex(extension);

		// The sender's uid is stored on the parsed info before the info is handed to the file
		// view.
		cloudFileInfo.imid=chatInformation.getOppositeUid();
		CloudFileView cloudfilelayout = createFileView(fileType);
		LogUtil.d("ChatListitemLeftCloudFile", "cloudfilelayout is " + cloudfilelayout);
		cloudfilelayout.bindFile(cloudFileInfo);
		// Emptying the container first stops a rebind from stacking a second file view next to the
		// old one.
		cloudFileItem.cloudFileContainer.removeAllViews();
		cloudFileItem.cloudFileContainer.addView(cloudfilelayout.itemView);
		cloudfilelayout.bindListeners(cloudFileInfo);
	}

	/**
	 * 从工厂创建文件视图
	 * @param fileType
	 * @return
	 */
	private CloudFileView createFileView(int fileType) {
		CloudFileView cloudfilelayout = null;
		// Indexes 0 to 3 get specialised views; -1 and any other value fall back to the plain
		// CloudFileView.
		switch (fileType) {
		case -1:
			cloudfilelayout = new CloudFileView(context, this);
			break;
		case 0:
			cloudfilelayout = new CloudDocListItem(context, this);
			break;
		case 1:
			cloudfilelayout = new CloudImageItem(context, this);
			break;
		case 2:
			cloudfilelayout = new CloudMusicItem(context, this);
			break;
		case 3:
			cloudfilelayout = new CloudMovieItem(context, this);
			break;
		default:
			cloudfilelayout = new CloudFileView(context, this);
			break;
		}
		return cloudfilelayout;
	}
}
