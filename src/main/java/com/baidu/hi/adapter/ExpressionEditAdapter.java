/*
 * Shows emotion packages as checkable rows and keeps a set of the checked package ids. Each row's
 * checkbox carries its package as a tag. Toggling the checkbox updates the package's selected
 * flag, adds or removes its id in selectedIds, and hands that same live set to the registered
 * CheckStatusListener. The set starts empty and is emptied only by clearSelection, so ids survive
 * setListData calls.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.hi.common.Constant;
import com.baidu.hi.R;
import com.baidu.hi.entity.EmotionPackage;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpressionEditAdapter extends BaseAdapter {
    CheckStatusListener checkStatusListener;
    private List<EmotionPackage> mListData;
    /**
     * Ids of packages checked through the row checkboxes, widened from int emotion ids to long.
     * Because it is a set, checking the same package twice keeps one entry.
     */
    final Set<Long> selectedIds;
    private final LayoutInflater mInflater;
    private final ResizeOptions thumbnailSize;

    public interface CheckStatusListener {
        void onCheckStatusChanged(Set<Long> pids);
    }

    public void setCheckStatusListener(CheckStatusListener checkStatusListener) {
        this.checkStatusListener = checkStatusListener;
    }

    public ExpressionEditAdapter(Context context, List<EmotionPackage> data) {
        mListData = data;
        selectedIds = new HashSet<>();
        mInflater = LayoutInflater.from(context);
        // Thumbnails are decoded to a square whose side is the hw_2 dimension in pixels.
        int smallSize = context.getResources().getDimensionPixelSize(R.dimen.hw_2);
        thumbnailSize = new ResizeOptions(smallSize, smallSize);
    }

    public void setListData(List<EmotionPackage> data) {
        mListData = data;
        // Replacing the list leaves selectedIds as it was.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The position itself serves as the row id.
        return id;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        ExpressionEditHolder holder;
        if (convertView == null) {
            holder = new ExpressionEditHolder();
            convertView = mInflater.inflate(R.layout.drag_list_item, null);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.click_remove);
            holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.express_thumbnail);
            holder.nameText = (TextView) convertView.findViewById(R.id.express_name);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.express_description);
            convertView.setTag(holder);
        } else {
            holder = (ExpressionEditHolder) convertView.getTag();
        }
        final EmotionPackage data = mListData.get(postion);
        if (data != null) {
            // The tag is set before setChecked because a recycled row still has the listener from
            // its earlier binding. If setChecked changes the state, that listener reads this tag
            // and records the change against this row's package.
            holder.checkBox.setTag(data);
            holder.checkBox.setChecked(data.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    // The package is read from the tag rather than the captured data, so the
                    // callback acts on whatever package the checkbox is bound to at that moment.
                    EmotionPackage composer = (EmotionPackage) v.getTag();
                    if (null == composer) {
                        LogUtil.e("ExpressionEditAdapter", "Express::onCheckedChanged compound button get tag is null.");
                        return;
                    }
                    composer.setSelected(isChecked);
                    int id = composer.getEmotionId();
                    LogUtil.i("ExpressionEditAdapter", "Express::onCheckedChanged isChecked: " + isChecked + " id: " + id);
                    if (isChecked) {
                        selectedIds.add((long) id);
                    } else {
                        selectedIds.remove((long) id);
                    }
                    // The listener receives the adapter's own set, not a copy.
                    checkStatusListener.onCheckStatusChanged(selectedIds);
                }
            });

            holder.nameText.setText(data.getName());
            holder.descriptionText.setText(data.getDescription());
            String thumbnail = data.getThumbnail();
            // An empty thumbnail name yields a null url rather than a bare server prefix.
            String url = TextUtils.isEmpty(thumbnail) ? null : Constant.SERVER_URL + "/" + thumbnail;
            ImageLoader.getInstance().loadExpressionIcon(url, thumbnailSize, holder.thumbnail);
        }
        return convertView;
    }

    /**
     * Only the id set is emptied. The selected flags on the packages and the checkbox states stay
     * as they are, and no listener call or redraw follows.
     */
    public void clearSelection() {
        selectedIds.clear();
    }

    static class ExpressionEditHolder {
        CheckBox checkBox;
        SimpleDraweeView thumbnail;
        TextView nameText;
        TextView descriptionText;
    }
}
