/*
 * Shows an incoming lucky-money message row. The sender's avatar is always shown. The group name
 * appears only for group or topic messages. The ExtraItem's message is the title, with tabs
 * replaced by spaces. createView caches the views that bindData writes to, including the base
 * class's contentLayout field.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftLuckyMoneyItem extends RightLinearItem {

	private TextView titleView;

	public ChatLeftLuckyMoneyItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutResId = R.layout.chat_listitem_left_lucky_money;
		type = 49;
	}

	@Override
	public void bindData() {
		super.bindAvatar(chatInformation);
		if(chatInformation.isGroupOrTopicMsg()){
			// This row uses the group name helper, where similar rows use the nickname helper.
			super.bindGroupName(chatInformation);
		}else{
			displayName.setVisibility(View.GONE);
		}
		
		final ExtraItem extraItem = chatInformation.getMediaMessage(); 
		// With no ExtraItem, the title keeps the text it had after inflation.
		if(extraItem != null){
			String message = extraItem.message.replace('\t', ' ');
			titleView.setText(message);
		}
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
		view.setTag(this);
		contentLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_lucky_money_content);
		displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
		titleView = (TextView) view.findViewById(R.id.lucky_money_title);
		return view;
	}

}
