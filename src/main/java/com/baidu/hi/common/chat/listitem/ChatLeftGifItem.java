/*
 * Shows an incoming GIF row whose image is stored in the app's assets at the message's preview
 * path. bindData reads only the asset's bounds to size the view. It then loads the asset through
 * ImageLoader with a matching resize hint. The view type is 20 for group or topic messages and 19
 * otherwise.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.IOException;
import java.io.InputStream;

public class ChatLeftGifItem extends ChatAppItemBase {
	private SimpleDraweeView gifView;

	public ChatLeftGifItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		layoutResId = R.layout.chat_listitem_left_gif;
		type = chatInformation.isGroupOrTopicMsg() ? 20 : 19;
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		gifView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_gif);
		avatarView = (SimpleDraweeView) view.findViewById(R.id.chat_item_left_text_head);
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
		return gifView;
	}
	
	@Override
	public View getPlaceholderView() {
		return null;
	}
	
	@Override
	public void bindData() {
		super.bindAvatar(chatInformation);
		super.bindDisplayName(chatInformation);
		
		// maxSize is one sixth of the screen width, for example 180px on a 1080px screen.
		int maxSize = ScreenMetrics.getInstance().getScreenWidth() / 6;
		ViewGroup.LayoutParams params = gifView.getLayoutParams();
		
		ResizeOptions rs = null;
		try {
			InputStream inputStream = context.getAssets().open(chatInformation.getPreviewUrl());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the width and height are decoded; no pixel data is allocated.
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;
			BitmapFactory.decodeStream(inputStream, null, options);
			if (options.outWidth != 0 && options.outHeight != 0) {
				// The shorter side is fixed at maxSize and the longer side is scaled by the aspect
				// ratio. With maxSize 180, a 300x200 asset becomes 270x180 and a 100x200 asset
				// becomes 180x360.
				if (options.outWidth >= options.outHeight) {
					params.width = (int) (((float) options.outWidth / options.outHeight) * maxSize);
					params.height = maxSize;
				} else {
					params.width = maxSize;
					params.height = (int) (((float) options.outHeight / options.outWidth) * maxSize);
				}
				rs = new ResizeOptions(params.width, params.height);
			} else {
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				gifView.setMinimumWidth(maxSize);
				gifView.setMinimumHeight(maxSize);
			}
			inputStream.close();
		} catch (IOException e) {
			// An asset that is missing or cannot be opened gets the same fallback size.
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			gifView.setMinimumWidth(maxSize);
			gifView.setMinimumHeight(maxSize);
		}
		// rs stays null unless the bounds were read, and in that case the image loads without a
		// resize target.
		ImageLoader.getInstance().loadAssetImage(chatInformation.getPreviewUrl(), rs, gifView, maxSize);
	}
}
