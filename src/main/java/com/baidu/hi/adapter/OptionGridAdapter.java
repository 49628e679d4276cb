/*
 * Feeds a GridView of chat operations and pads the item count up to a whole number of 8-cell pages
 * so the grid stays aligned. Each real position shows the operation's icon and a label. The icon
 * is either a bundled resource or, for code -13, an image loaded from its URL at a fixed square
 * size. The label comes from a string resource or is picked by locale. Padding positions get an
 * empty, clickable cell.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatOperation;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Title: 操作列表Adapter
 */
public class OptionGridAdapter extends BaseAdapter {

    public final List<ChatOperation> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Square target size taken from the px_82 dimension, used only when loading remote icons.
     */
    private final com.facebook.imagepipeline.common.ResizeOptions imageSize;

    class ViewHolder {
        SimpleDraweeView imageView;
        TextView labelView;
    }

    public OptionGridAdapter(Context context, GridView gridView, List<ChatOperation> items) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        ImageLoader.getInstance();
        int size = context.getResources().getDimensionPixelSize(R.dimen.px_82);
        this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
    }

    @Override
    public int getCount() {
        // A null list gives no cells. Otherwise the size rounds up to a multiple of 8: 10 items
        // give (10+7)/8*8 = 16 cells, 8 give 8, and 0 give 0.
        if (items == null)
            return 0;
        //计算出当前需要显示的个数，防止items不够8的倍数而导致占位错误
        return ((items.size() + 8 - 1) / 8) * 8;
    }

    @Override
    public Object getItem(int position) {
        // Padding positions past the real items return null.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.opt_griditem_imageview, null);
            holder = new ViewHolder();
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.opt_griditem_imageview);
            holder.labelView = (TextView) convertView.findViewById(R.id.opt_griditem_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //为了适应items不是8的倍数，需要使位置对应上时，需要判断
        if (items.size() <= position) {
            // Padding cells are made clickable and focusable so they take taps themselves and the
            // grid's item click never fires for an empty cell; their image and text are cleared
            // because the view may be recycled.
            convertView.setFocusable(true);
            convertView.setClickable(true);
            convertView.setFocusableInTouchMode(true);
            holder.imageView.setImageDrawable(null);
            holder.labelView.setText("");
        } else {
            //注意:不禁用焦点，就会导致GridView的item的Click事件失效
            convertView.setFocusable(false);
            convertView.setClickable(false);
            convertView.setFocusableInTouchMode(false);

            ChatOperation chatOperation = items.get(position);
            // A zero id leaves the image view's current id untouched.
            if (chatOperation.getId() != 0) {
                holder.imageView.setId(chatOperation.getId());
            }

            // Only code -13 loads its icon from iconUrl; every other operation uses iconResId.
            if (!java.util.Objects.equals(chatOperation.getCode(), "-13")) {
                holder.imageView.setImageResource(chatOperation.iconResId);
            } else {
                ImageLoader.getInstance().loadEappIconWithSize(chatOperation.iconUrl, imageSize, holder.imageView);
            }

            if (chatOperation.titleResId != 0) {
                holder.labelView.setText(context.getResources().getString(chatOperation.titleResId));
            } else {
                // Without a title resource, the label uses name for locales whose language code
                // ends in zh and enName for all others.
                if (context.getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    holder.labelView.setText(chatOperation.name);
                } else {
                    holder.labelView.setText(chatOperation.enName);
                }
            }
        }
        return convertView;
    }
}
