/*
 * Shows an incoming voice message row. createView inflates the layout and caches the avatar,
 * bubble, unread dot, download icon and nickname views, then wraps them in an AudioPlayHelper tied
 * to the bubble. bindData passes the message's audio to that helper and shows the unread dot from
 * the read flag. It also spins the download icon while AudioLogic holds a download callback for
 * the clip's md5. createView must run before bindData, because bindData writes into the cached
 * fields.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Set;

public class ChatLeftAudioItem extends ChatAppItemBase {

	private LinearLayout audioLayout;
	private AudioPlayHelper audioHelper;
	private View unreadIndicator;
	private ImageView downloadingIcon;

	public ChatLeftAudioItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		this.layoutResId = R.layout.chat_listitem_left_audio;
		this.type = 7;
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
		audioLayout = (LinearLayout) view.findViewById(R.id.chat_item_left_audio_layout);
		unreadIndicator = view.findViewById(R.id.chat_item_left_audio_unread);
		downloadingIcon = (ImageView) view.findViewById(R.id.chat_item_downloading);
		displayName = (TextView) view.findViewById(R.id.chat_item_left_text_nickname);
		// getBubbleView() returns audioLayout, so that field has to be assigned above before the
		// helper is built.
		audioHelper = new AudioPlayHelper(view, true, getBubbleView());
		if (type == 7)
			displayName.setVisibility(View.GONE);
		else
			displayName.setVisibility(View.VISIBLE);
		view.setTag(this);
		return view;
	}

	@Override
	public void bindData() {
		AudioObject audio = chatInformation.getAudioObject();
		// Without an audio object nothing is rebound, and the views keep whatever state they
		// already had.
		if (audio != null) {
			super.bindAvatar(chatInformation);
			super.bindDisplayName(chatInformation);
			audioHelper.bindData(chatInformation);
			audioHelper.setTextScale(getTextScale());
			
			if (chatInformation.audioObject.isRead) 
				unreadIndicator.setVisibility(View.GONE);
			else
				unreadIndicator.setVisibility(View.VISIBLE);
			
			// A download counts as pending when the clip's md5 is a key in AudioLogic's download
			// callback map.
			Set<String> downloadCallbacks = AudioLogic.getInstance().downloadCallbacks.keySet();
			if (downloadCallbacks.contains(audio.md5)) {
				// The icon makes one full turn per second around its centre and repeats forever at
				// a constant speed.
				RotateAnimation mAnimation=new RotateAnimation(0,360f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				mAnimation.setDuration(1000);
				mAnimation.setRepeatMode(RotateAnimation.RESTART);
				mAnimation.setRepeatCount(RotateAnimation.INFINITE);
				mAnimation.setInterpolator(new LinearInterpolator());
				downloadingIcon.setVisibility(View.VISIBLE);
				downloadingIcon.setAnimation(mAnimation);
			} else {
				downloadingIcon.setVisibility(View.GONE);
				// Clearing the animation stops a spin left over from an earlier bind of this row.
				downloadingIcon.clearAnimation();
			}
		}
	}

	@Override
	public View getContentView() {
		return audioHelper.getView();
	}

	@Override
	public View getBubbleView() {
		return audioLayout;
	}

	@Override
	public View getPlaceholderView() {
		return null;
	}
}
