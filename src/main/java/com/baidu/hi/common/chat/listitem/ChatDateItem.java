/*
 * Renders a date separator row in the chat list: createView inflates the layout and caches its
 * text view, and bindData uses that cached view to show the message's display time.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.widget.ChatListView;

public class ChatDateItem extends ChatListItemBase {

	private TextView dateText;

	public ChatDateItem(Context context, int position, ChatListView listView) {
		super(context, position, listView);
		this.layoutResId = R.layout.chat_listitem_date;
		this.type = 6;
	}

	@Override
	public View createView(View convertView) {
		View view = null;
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		dateText = (TextView) view.findViewById(R.id.chat_item_text_date);
		view.setTag(this);
		
		return view;
	}
	
	@Override
	public void bindData()
	{
		// The base size is 12sp plus getTextScale(); a scale of 2, for example, gives 14sp.
		dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + getTextScale());
		dateText.setText(chatInformation.getDisplayTime());
	}

}
