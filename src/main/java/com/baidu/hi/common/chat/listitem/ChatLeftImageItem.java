/*
 * Shows an incoming picture row. createView caches the avatar, picture and nickname views.
 * bindData fills in the avatar and nickname, then loads the preview URL into the picture view
 * through the base class loader. The type is 5 for group or topic messages and 1 otherwise.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftImageItem extends ChatAppItemBase {

	SimpleDraweeView imageView;

	public ChatLeftImageItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutResId = R.layout.chat_listitem_left_img;
		type = chatInformation.isGroupOrTopicMsg() ? 5 : 1;
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
		imageView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_img);
		displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
		view.setTag(this);
		return view;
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
	public View getPlaceholderView() {
		// The picture view serves as both the placeholder and the bubble.
		return imageView;
	}
	
	@Override
	public void bindData() {
		super.bindAvatar(chatInformation);
		super.bindDisplayName(chatInformation);
		// The row loads the preview URL rather than any other image address on the message.
		loadImageByUrl(chatInformation, chatInformation.getPreviewUrl(), imageView);
	}

}
