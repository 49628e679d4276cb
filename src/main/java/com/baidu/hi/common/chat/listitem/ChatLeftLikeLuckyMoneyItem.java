/*
 * Shows an incoming lucky-money row with two people in it. The row's sender gets an avatar and, in
 * group or topic chats, a nickname. A second person's message, name and head image come from the
 * message's ExtraItem. When there is no ExtraItem, that part is left untouched. createView must
 * run first, because bindData writes into the views it caches.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

public class ChatLeftLikeLuckyMoneyItem extends RightLinearItem{

	private TextView likeMessageView;
	private SimpleDraweeView likeHeaderView;
	private TextView likeNameView;
	
	public ChatLeftLikeLuckyMoneyItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutResId = R.layout.chat_listitem_left_like_lucky_money;
		type = 64;
	}

	@Override
	public void bindData() {
		super.bindAvatar(chatInformation);
		if(chatInformation.isGroupOrTopicMsg()){
			super.bindDisplayName(chatInformation);
		}else{
			displayName.setVisibility(View.GONE);
		}
		
		final ExtraItem extraItem = chatInformation.getMediaMessage();
		if(extraItem != null){
			// Tabs in the message are replaced with spaces before display.
			String message = extraItem.message.replace('\t', ' ');
			likeMessageView.setText(message);
			
			//将自己群里面的昵称显示
			if(extraItem.uid == AccountManager.getInstance().getCurrentImid()){
				UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
				if(userInfo != null){
					likeNameView.setText(userInfo.getDisplayName());
				}else{
					likeNameView.setText(extraItem.nickname);
				}
			}else{
				long ownerUid = chatInformation.getOppositeOwner();
				// Group display names are resolved only when the chat has a positive owner id;
				// otherwise the general display name lookup is used.
				if(chatInformation.isGroupOrTopicMsg() && ownerUid > 0){
					ContactLogic.getInstance().showGroupDisplayName(extraItem.uid, ownerUid, extraItem.nickname, likeNameView);
				}else{
					ContactLogic.getInstance().showDisplayName(extraItem.uid, extraItem.nickname, likeNameView);
				}
			}
			
			//loadThumbImage
			if(!TextUtils.isEmpty(extraItem.headImage)){
				// A head image name without a dot gets ".jpg" appended, so "abc" becomes
				// "abc.jpg". "abc.png" splits into two parts and is left as it is. The change is
				// written back into the ExtraItem.
				String[] images = extraItem.headImage.split("\\.");
				if(images.length == 1){
					extraItem.headImage  = extraItem.headImage + ".jpg";
				}
			}
			// The head image is requested as a square, sized to the hw_5 dimension on each side.
			int bitmapSize = likeHeaderView.getResources().getDimensionPixelSize(R.dimen.hw_5);
			ResizeOptions resizeOptions = new ResizeOptions(bitmapSize, bitmapSize);
			ImageLoader.getInstance().loadFriendAvatarWithSize(extraItem.headImage, extraItem.uid, resizeOptions, likeHeaderView);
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

		likeNameView = (TextView) view.findViewById(R.id.like_lm_name);
		likeMessageView = (TextView) view.findViewById(R.id.like_lm_msg);
		likeHeaderView = (SimpleDraweeView) view.findViewById(R.id.like_lm_header);
		return view;
	}
	
}
