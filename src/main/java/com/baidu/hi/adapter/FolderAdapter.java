package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Album;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.StringUtils2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 本地相册列表Adapter
 **/

@SuppressLint("InflateParams")
public class FolderAdapter extends BaseAdapter {

    private final Context context;
    private final List<Album> folders;
    private LayoutInflater inflater;
    /**
     * One instance shared by every row; width and height are both the px_105 dimension in pixels.
     */
    private final com.facebook.imagepipeline.common.ResizeOptions thumbnailSize;

    /**
     * 构造器
     *
     * @param context 上下文
     * @param folders 相册集合
     */
    public FolderAdapter(Context context, List<Album> folders) {
        this.context = context;
        this.folders = folders;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = context.getResources().getDimensionPixelSize(R.dimen.px_105);
        thumbnailSize = new com.facebook.imagepipeline.common.ResizeOptions(size, size);
    }

    /**
     * 获取相册数量
     *
     * @return count
     */
    @Override
    public int getCount() {
        return folders == null ? 0 : folders.size();
    }

    /**
     * 获取相册
     */
    @Override
    public Object getItem(int position) {
        // Negative positions or a null list give null. A position past the end returns the last
        // album, so position 5 in a 3-album list returns index 2. An empty list gives null.
        if (position < 0 || folders == null) {
            return null;
        }

        int count = folders.size();
        if (count > position) {
            return folders.get(position);
        }

        if (count == 0) {
            return null;
        }

        return folders.get(count - 1);
    }

    /**
     * 获取相册Id
     */
    @Override
    public long getItemId(int position) {
        // Uses the album's own id rather than the position; a null list gives 0.
        return folders == null ? 0 : folders.get(position).id;
    }

    /**
     * 获取控件
     *
     * @param position    位置
     * @param convertView view
     * @param parent      父控件
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;

        if (convertView == null) {
            holder = new FolderViewHolder();
            // Fetched again if null so inflation always has an inflater.
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.photo_folder_item, null);
            holder.coverImage = (SimpleDraweeView) convertView.findViewById(R.id.photo_folder_cover);
            holder.nameText = (TextView) convertView.findViewById(R.id.photo_folder_name);
            holder.countText = (TextView) convertView.findViewById(R.id.photo_folder_count);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        Album folder = folders.get(position);
        // A null album leaves the cell's views unchanged.
        if (folder != null) {
            if (folder.isVideo) {
                ImageLoader.getInstance().loadMediaThumb(folder.coverVideoId, thumbnailSize, holder.coverImage);
            } else {
                ImageLoader.getInstance().loadUserImage("file://" + folder.imagePath, 0, thumbnailSize, holder.coverImage);
            }

            // An empty name clears the text so a recycled row does not keep the previous album's
            // name.
            if (StringUtils2.isNotEmpty(folder.name)) {
                holder.nameText.setText(folder.name);
            } else {
                holder.nameText.setText("");
            }

            // The album's count is formatted into the photo_folders_num string.
            holder.countText.setText(String.format(context.getString(R.string.photo_folders_num), folder.count));
        }
        return convertView;
    }

    /**
     * 避免反复 new holder & 优化 内存，存放每个position的所有引用
     */
    static class FolderViewHolder {
        SimpleDraweeView coverImage;
        TextView nameText;
        TextView countText;
    }
}
