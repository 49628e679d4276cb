/*
 * Shows draggable custom-expression thumbnails in a grid, relying on the reorderable grid base
 * adapter for item storage and moves. Each cell is bound by a holder kept as the view tag, and the
 * adapter's edit-mode flag decides whether cells show a selection marker.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * 可以拖拽移动的GridView
 * 集成BaseDynamicGridAdapter
 *
 */
public class ExpressGridAdapter extends BaseDynamicGridAdapter {

    /**
     * Read only at bind time; setEditMode does not refresh the grid, so the change appears only
     * once cells are rebound.
     */
    private boolean isEditMode = false;

    public ExpressGridAdapter(Context context, List<?> items, int columnCount) {
        super(context, items, columnCount);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ExpressItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_express_items, null);
            holder = new ExpressItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ExpressItemHolder) convertView.getTag();
        }

        final ChatImageEntity entity = (ChatImageEntity) getItem(position);
        holder.bind(entity);

        return convertView;
    }

    boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    private class ExpressItemHolder {

        private final SimpleDraweeView photoView;
        private final ImageView removeIcon;

        ExpressItemHolder(final View root) {
            photoView = (SimpleDraweeView) root.findViewById(R.id.item);
            removeIcon = (ImageView) root.findViewById(R.id.click_remove);
        }

        /**
         * In edit mode the remove icon doubles as a selection marker that reflects
         * entity.selected; outside edit mode it is hidden.
         */
        void bind(final ChatImageEntity entity) {
            if (isEditMode()) {
                removeIcon.setVisibility(View.VISIBLE);
                if (entity.selected) {
                    removeIcon.setImageResource(R.drawable.folder_photo_image_selected);
                } else {
                    removeIcon.setImageResource(R.drawable.folder_photo_image_unselected2);
                }
            } else {
                removeIcon.setVisibility(View.GONE);
            }
            //表情图片加载
            if (entity.displayType != 3) {
                // Any display type other than 3 loads a sticker named by the entity's md5 with
                // ".png" appended; type 3 shows the built-in add image instead.
                ImageLoader.getInstance().loadGirdStickerImage(entity.getMd5() + ".png", false,
                        123456L, null, photoView, true);
            } else {
                ImageLoader.getInstance().loadResourceImage(R.drawable.expression_add_cface_normal, null, photoView);
            }
        }
    }
}
