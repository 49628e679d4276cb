/*
 * Feeds one screen of a sticker or emoji grid from a list of ChatImageEntity. The first entry's
 * flags decide whether the count is rounded up to a full screen of 8 or 18 cells, and positions
 * past the list become blank cells. Each real cell loads either a sticker image by md5 or a
 * bundled resource sized by the entity's page type.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    /**
     * Public and final, so callers can change the list in place; getCount follows it on its next
     * call.
     */
    public final List<ChatImageEntity> entities;

    public ImageGridAdapter(Context context, List<ChatImageEntity> lists)
    {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        entities = lists;
    }

    @Override
    public int getCount()
    {
        if (null != entities && entities.size() != 0)
        {
            ChatImageEntity mFaceEntity = entities.get(0);
            if (mFaceEntity.isCustomFace || mFaceEntity.isRemote)
            {
                // Custom-face and remote lists are padded to a multiple of 8. For example, 11
                // entries give (11+7)/8*8 = 16 cells, and exact multiples stay unchanged.
                return (entities.size() + 8 - 1) / 8 * 8;
            }
            else if (mFaceEntity.isDefaultEmoji || mFaceEntity.isAssetEmoji || mFaceEntity.displayType == 1)
            {
                // Emoji lists and displayType 1 lists are padded to a multiple of 18, so 20
                // entries give 36 cells.
                return (entities.size() + 18 - 1) / 18 * 18;
            }
            else
            {
                return entities.size();
            }
        }
        else
        {
            return 0;
        }
    }

    @Override
    public Object getItem(int position)
    {
        // Padding positions return null.
        return entities.size() > position ? entities.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ChatImageEntity entity = null;
        GridItemHolder holder;
        if (entities.size() > position)
        {
            entity = entities.get(position);
        }

        if (null == convertView)
        {
            // The layout is chosen by the entity at the position that first inflates this view. A
            // recycled view keeps that layout even when it is later bound to another kind of
            // entity.
            int resId = R.layout.chat_griditem_imageview;
            if (null == entity)
            {
                resId = R.layout.chat_griditem_imageview;
            }
            else if (entity.isRemote)
            {
                resId = R.layout.chat_griditem_imageview_for_remote;
            }
            else if (entity.isCustomFace)
            {
                resId = R.layout.chat_griditem_imageview_for_cface;
            }

            convertView = inflater.inflate(resId, null);
            holder = new GridItemHolder();
            holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.chat_griditem_imageview);
            // nameText is looked up only for remote entities and stays null in other holders,
            // which is why the uses below check for null.
            if (null != entity && entity.isRemote)
            {
                holder.nameText = (TextView) convertView.findViewById(R.id.chat_griditem_textview);
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (GridItemHolder) convertView.getTag();
        }

        if (entities.size() <= position)
        {
            // Padding cells are clickable and focusable so they take taps themselves. Real cells
            // are not, which leaves their clicks to the grid.
            convertView.setFocusable(true);
            convertView.setClickable(true);
            convertView.setFocusableInTouchMode(true);
            if (null != holder.nameText)
            {
                holder.nameText.setText("");
            }
        }
        else
        {
            convertView.setFocusable(false);
            convertView.setClickable(false);
            convertView.setFocusableInTouchMode(false);
            // Entries with displayType 2 get no name or image set here.
            if (null == entity || entity.displayType == 2)
            {
                return convertView;
            }

            if (entity.isRemote)
            {
                if (null != holder.nameText)
                {
                    holder.nameText.setText(entity.getName());
                }
                // Remote stickers also show their name, and the loader is given the md5 with
                // ".png" appended.
                ImageLoader.getInstance().loadGirdStickerImage(
                        entity.getMd5() + ".png",
                        true, 123456L, null, holder.thumbnail, true);
            }
            else if (entity.isCustomFace && entity.displayType != 3)
            {
                // Custom faces with displayType 3 fall through to the resource branch below.
                ImageLoader.getInstance().loadGirdStickerImage(
                        entity.getMd5() + ".png",
                        false, 123456L, null, holder.thumbnail, true);
            }
            else
            {
                int sideLength = ViewGroup.LayoutParams.WRAP_CONTENT;
                ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
                // Resource images get a square side by page type: 1 or 2 use px_60, 0 uses px_45,
                // 3 uses px_102, and anything else wraps content.
                if (entity.pageType == 1 ||
                        entity.pageType == 2)
                {
                    sideLength = holder.thumbnail.getResources().getDimensionPixelSize(R.dimen.px_60);
                }
                else if (entity.pageType == 0)
                {
                    sideLength = holder.thumbnail.getResources().getDimensionPixelSize(R.dimen.px_45);
                }
                else if (entity.pageType == 3)
                {
                    sideLength = holder.thumbnail.getResources().getDimensionPixelSize(R.dimen.px_102);
                }

                layoutParams.height = sideLength;
                layoutParams.width = sideLength;
                holder.thumbnail.setLayoutParams(layoutParams);
                ImageLoader.getInstance().loadResourceImage(entity.resId, null, holder.thumbnail);
            }
        }
        return convertView;
    }

    class GridItemHolder
    {
        TextView nameText;
        SimpleDraweeView thumbnail;
    }
}
