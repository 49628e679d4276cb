/*
 * Shows an incoming call-log message row with an avatar, a text bubble and the sender's nickname.
 * bindData styles the bubble text and then resolves the nickname. It uses the message's stored
 * display name first, and otherwise looks up the opposite uid in ContactManager3. The nickname is
 * shown only for group or topic messages.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatLeftCallLogItem extends ChatAppItemBase {

	private TextView contentView;

	public ChatLeftCallLogItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutResId = R.layout.chat_listitem_left_call_log;
		// Unlike most rows, this view type comes from the message itself rather than from a fixed
		// number.
		type = chatInformation.getDisplayMsgType();
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
		contentView = (TextView) view.findViewById(R.id.chat_item_left_text_content);
		contentView.setBackgroundResource(R.drawable.chat_item_left_selector);
		displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
		
		view.setTag(this);
		
		return view;
	}
	
	@Override
	public View getContentView() {
		return contentView;
	}
	
	@Override
	public View getBubbleView() {
		return contentView;
	}
	
	@Override
	public View getPlaceholderView() {
		return null;
	}
	
	@Override
	public void bindData() {
		super.bindAvatar(chatInformation);
		this.applyTextStyle(chatInformation, contentView);
		
		if (chatInformation.getDisplayName() != null && chatInformation.getDisplayName().length() > 0) {
			displayName.setText(chatInformation.getDisplayName());			
		}else {
			// When no name is stored on the message, the sender is looked up by the opposite uid.
			Contact contact =
				ContactManager3.getInstance().getContact(chatInformation.oppositeUid);
			if (contact != null) {
				displayName.setText(contact.getName());
				// The looked-up name is kept on the row for the next bind.
				chatInformation.setDisplayName(contact.getName());
			}
			else {
				// When no contact is found, the name is set to empty rather than left unchanged.
				displayName.setText("");
			}
		}
		
		// Nickname visibility is decided on each bind from the message, not when the view is
		// inflated.
		if (chatInformation.isGroupOrTopicMsg()) 
			displayName.setVisibility(View.VISIBLE);			
		else
			displayName.setVisibility(View.GONE);
		
		this.setNameDrawable(displayName);
	}

}
