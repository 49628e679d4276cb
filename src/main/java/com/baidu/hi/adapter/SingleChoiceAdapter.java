/*
 * Shows a string-array resource as a list in which only the row at selectedIndex shows its check
 * image. The labels are read once in the constructor and copied into list, which backs the count,
 * the items and the row text.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 单选列表适配器
 */

public class SingleChoiceAdapter extends BaseAdapter {
	private final List<String> list = new ArrayList<String>();;
	private final Context context;
	private final LayoutInflater inflater;
	private String labels[];
	private int selectedIndex;

	public SingleChoiceAdapter(Context context, int labelsResId,int selected) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initLabels(labelsResId,selected);
	}

	/**
	 * Copies the labels in array order; a selected index outside 0..size-1 leaves every row
	 * unmarked.
	 */
	private void initLabels(int labelsResId,int selected) {
		if (labels == null) {
			labels = context.getResources().getStringArray(labelsResId);
		}
		Collections.addAll(list, labels);
		selectedIndex = selected;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			// Inflating with a null parent means the layout's root params are not applied, hence
			// the InflateParams suppression.
			convertView = inflater.inflate(R.layout.single_choice_list_item,
					null);
			holder = new ViewHolder();
			holder.contentText = (TextView) convertView
					.findViewById(R.id.content_txt);
			holder.selectImage = (ImageView) convertView
					.findViewById(R.id.select_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.contentText.setText(list.get(position));
		// Both branches set visibility because a recycled row may still show the image from the
		// previously selected position.
		if(selectedIndex == position){
			holder.selectImage.setVisibility(View.VISIBLE);
		}else{
			holder.selectImage.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class ViewHolder {
		TextView contentText;
		ImageView selectImage;
	}
}
