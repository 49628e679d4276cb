/*
 * Grid adapter for picking local photos or videos, with a numbered check box per cell. Tapping a
 * cell's selection area toggles the Photo's isChecked flag and adds it to or removes it from
 * selectedPhotos. It also renumbers selectOrder so selected items stay numbered 1 to n in tap
 * order, broadcasts the new count as UI event 12340 and, when the context is a FolderPhotos,
 * reports the photo to it. selectedPhotos, selectedCount and each Photo's isChecked and
 * selectOrder are shared state that restoreState and updatePhotos rebuild from outside data.
 * getSortedPhotos returns the selection or the full list by id or by tap order.
 */
package com.baidu.hi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.activities.album.FolderPhotos;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.NumberCheckBox;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片Adapter
 */

public class PhotoAdapter extends BaseAdapter implements
        AbsListView.OnScrollListener, AbsListView.RecyclerListener {

    private List<Photo> photos;
    private LayoutInflater inflater;

    /**
     * Upper limit on selections; 1 means single-pick mode, where getView hides the check box. The
     * default of 9 applies only to the no-argument constructor.
     */
    int count = 9;
    /**
     * The click handler refuses a new selection once this plus the current selection reaches 400.
     */
    int existingCount = 0;
    Context context;
    @Nullable
    private com.facebook.imagepipeline.common.ResizeOptions resizeOptions;
    /**
     * onClick keeps it in tap order; restoreState and updatePhotos rebuild it in list order
     * instead.
     */
    List<Photo> selectedPhotos;
    /**
     * Follows selectedPhotos.size(). It is incremented and decremented in onClick, reset from the
     * list size in restoreState and updatePhotos, and sent as the argument of event 12340.
     */
    int selectedCount;// 选中张数

    /**
     * Fixed for the adapter's life, so every recycled cell belongs to the same mode and the video
     * views made visible at inflate time stay visible.
     */
    private boolean isVideo;

    /**
     * 构造器
     *
     */
    public PhotoAdapter() {
    }

    /**
     * 构造器
     *
     * @param context     上下文
     * @param photos      图片列表
     * @param count       最多能选择多少张 ， count == 1代表单选
     * @param existCount  已有图片数量
     * @param isVideo     是否为视频列表
     */
    public PhotoAdapter(Context context, List<Photo> photos,
                        int count, int existCount, boolean isVideo) {
        this.context = context;
        this.photos = photos;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPhotos = new LinkedList<>();
        selectedCount = 0;

        this.count = count;
        this.existingCount = existCount;
        this.isVideo = isVideo;
    }

    /**
     * 设置调整显示大小的option.
     * @param option 选项
     */
    public void setResizeOptions(@Nullable com.facebook.imagepipeline.common.ResizeOptions option) {
        resizeOptions = option;
    }

    /**
     * 获取图片数量
     *
     * @return count
     */
    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    /**
     * 根据position取图片
     */
    @Override
    public Object getItem(int position) {
        if (position < 0 || photos == null) {
            return null;
        }

        int count = photos.size();
        if (count > position) {
            return photos.get(position);
        }

        if (count == 0) {
            return null;
        }

        return photos.get(count - 1);
    }

    /**
     * 获取图片Id
     */
    @Override
    public long getItemId(int position) {
        return photos == null ? 0 : photos.get(position).id;
    }

    /**
     * 初始化view
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;

        if (convertView == null) {
            holder = new PhotoViewHolder();
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater.inflate(R.layout.folder_photo_item_new, null);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.folder_photo_image);
            holder.selectedContainer = convertView.findViewById(R.id.folder_photo_image_selected_container);
            holder.checkBox = (NumberCheckBox) convertView.findViewById(R.id.folder_photo_image_selected);

            // The icon and duration views are looked up and shown only in video mode; in photo
            // mode those holder fields stay null.
            if (isVideo) {
                holder.videoIcon = (ImageView) convertView.findViewById(R.id.video_icon);
                holder.durationText = (TextView) convertView.findViewById(R.id.duration_txt);
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        Photo photo = photos.get(position);

        if (photo != null) {
            if (isVideo) {
                ImageLoader.getInstance().loadMediaThumb(photo.id, resizeOptions, holder.imageView);
            } else {
                ImageLoader.getInstance().loadUserImage("file://" + photo.path, 0, resizeOptions, holder.imageView);
            }

            // The duration is divided by 1000 before formatting and is set only when the video has
            // a path.
            if (isVideo && !TextUtils.isEmpty(photo.path)) {
                holder.durationText.setText(VideoEntity.formatDuration(photo.duration / 1000));
            }

            // 设置选中框的状态
            holder.checkBox.setChecked(photo.isChecked);
            // Only selected photos carry an order of 1 or more; 0 means unselected, so the number
            // text is cleared.
            if (photo.selectOrder >= 1) {
                holder.checkBox.setNumber(photo.selectOrder);
            } else {
                holder.checkBox.setText("");
            }

            // 设置选中框与容器的点击事件
            holder.selectedContainer.setOnClickListener(new SelectClickListener(photo, holder.checkBox));

            // 如果是单选模式则隐藏选中框
            if (count == 1) {
                holder.checkBox.setVisibility(View.GONE);
                holder.selectedContainer.setVisibility(View.GONE);
                // Dropping the listener just set keeps the hidden container from toggling
                // selection.
                holder.selectedContainer.setOnClickListener(null);
            }
        }
        return convertView;
    }

    /**
     * 避免反复 new holder & 优化 内存，存放每个position的所有引用
     */
    static class PhotoViewHolder {
        SimpleDraweeView imageView;

        /**
         * 用来容纳checkbox的，扩大checkbox的可点击范围
         */
        View selectedContainer;

        /**
         * 用户选择多张时，显示选中图片的序号
         */
        NumberCheckBox checkBox;

        /**
         * 时长的text
         */
        TextView durationText;

        /**
         * 视频的icon
         */
        ImageView videoIcon;
    }

    /**
     * 选择的监听事件
     */
    private class SelectClickListener implements View.OnClickListener {

        private final Photo photo;
        private final NumberCheckBox checkBox;

        /**
         * @param photo 图片
         * @param checkBox 选中框
         */
        SelectClickListener(Photo photo, NumberCheckBox checkBox) {
            this.photo = photo;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View v) {
            // The flag is flipped before the limit checks, so both refusal paths below must set
            // the flag and the box back to false.
            photo.isChecked = !photo.isChecked;
            checkBox.setChecked(photo.isChecked);

            // 选中添加到集合中，否则从选中集合中移除
            if (photo.isChecked) {
                // 不是单选模式，且选中数量已达上限
                if (count > 1 && selectedPhotos.size() >= count) {
                    // The toast is formatted with the limit itself, e.g. 9.
                    ToastUtil.showFormattedToast(R.string.photo_select_overnum_toast, new Object[]{count});

                    // 将该项的状态重置
                    photo.isChecked = false;
                    checkBox.setChecked(false);
                    return;
                } else if (count > 1 && existingCount + selectedPhotos.size() >= 400) {
                    // 已有数量与选中数量之和最多为400
                    ToastUtil.showToast(R.string.cface_max_add_limit);

                    // 将该项的状态重置
                    photo.isChecked = false;
                    checkBox.setChecked(false);
                    return;
                }

                // The order is assigned before the add, so it is the old size plus one: with two
                // photos already selected this one becomes 3.
                updateSelectionOrder(false, photo);

                selectedPhotos.add(photo);
                LogUtil.i("ImageProgressUtil", "add " + photo.id);
                selectedCount++;
            } else {
                // Removed before renumbering so updateSelectionOrder's loop shifts only the photos
                // that remain.
                selectedPhotos.remove(photo);
                updateSelectionOrder(true, photo);
                LogUtil.i("ImageProgressUtil", "remove " + photo.id);
                selectedCount--;
            }

            // Every cell is redrawn because a deselect can change the numbers shown on other
            // cells.
            notifyDataSetChanged();

            // 选中变化发送消息
            UIEvent.getInstance().sendEventWithArg(12340, selectedCount);
            // Only a FolderPhotos host is told which photo changed; other hosts get only the
            // event.
            if (context instanceof FolderPhotos) {
                FolderPhotos f = (FolderPhotos) context;
                f.photoItemSelected(photo);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onMovedToScrapHeap(View v) {
    }

    /**
     * "flag_image_selected" returns the selection by id, largest first, and
     * "flag_image_selected_order" returns it by selectOrder ascending. Any other key returns a
     * copy of the full list in its current order. A null key throws, as switch on a String does.
     */
    public Photo[] getSortedPhotos(String sortBy) {
        Photo[] result;
        switch (sortBy) {
            case "flag_image_selected": {
                result = new Photo[selectedPhotos.size()];
                selectedPhotos.toArray(result);
                Arrays.sort(result, new PhotoIdComparator());
                break;
            }
            case "flag_image_selected_order": {
                result = new Photo[selectedPhotos.size()];
                selectedPhotos.toArray(result);
                Arrays.sort(result, new PhotoOrderComparator());
                break;
            }
            default: {
                result = new Photo[photos.size()];
                int count = photos.size();
                for (int i = 0; i < count; i++) {
                    result[i] = photos.get(i);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Sorts by id descending: compare on ids 5 and 9 returns Long.compare(9, 5) = 1, so 9 sorts
     * ahead of 5. As an inner class it needs an adapter instance.
     */
    class PhotoIdComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareById((Photo) lhs, (Photo) rhs);
        }

        public int compareById(Photo info1, Photo info2) {
            return Long.compare(info2.id, info1.id);
        }
    }

    public static class PhotoOrderComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByOrder((Photo) lhs, (Photo) rhs);
        }

        public int compareByOrder(Photo info1, Photo info2) {
            // When both orders are 0 it falls back to id descending; otherwise the lower order
            // comes first. Example: orders 2 and 0 give Long.compare(2, 0) = 1, so the 0 sorts
            // ahead.
            if (info1.selectOrder == 0 && info2.selectOrder == 0) {
                return Long.compare(info2.id, info1.id);
            }

            return Long.compare(info1.selectOrder, info2.selectOrder);
        }
    }

    /**
     * 更新选择图片顺序
     *
     * @param deselect true: 取消选择，false: 选择图片
     * @param selected 所操作图片
     */
    void updateSelectionOrder(boolean deselect, Photo selected) {
        // A null photo leaves all orders unchanged.
        if (selected == null) {
            return;
        }

        if (deselect) {
            // Expects the photo to be out of selectedPhotos already. Example: orders 1, 2, 3 with
            // 2 deselected turn 3 into 2, and the removed photo gets 0.
            for (Photo photo : selectedPhotos) {
                if (photo.selectOrder > selected.selectOrder) {
                    --photo.selectOrder;
                }
            }

            selected.selectOrder = 0;
        } else {
            // Expects the photo not yet added, so the new order is one past the current selection.
            selected.selectOrder = selectedPhotos.size() + 1;
        }
    }

    /**
     * 恢复之前的状态
     *
     * @param parcelables  图片列表
     */
    public void restoreState(Parcelable[] parcelables) {
        // Each element must be a Photo. The selectOrder stored in each parcel is kept as is, and
        // the selection is collected in array order.
        List<Photo> newAvailablePhotos = new ArrayList<>();
        List<Photo> newSelectedPhotos = new LinkedList<>();
        int count = parcelables.length;
        for (int i = 0; i < count; i++) {
            Photo photo = (Photo) parcelables[i];
            newAvailablePhotos.add(photo);

            if (photo.isChecked) {
                newSelectedPhotos.add(photo);
            }
        }

        photos = newAvailablePhotos;
        selectedPhotos = newSelectedPhotos;

        selectedCount = selectedPhotos.size();
        UIEvent.getInstance().sendEventWithArg(12340, selectedCount);
        notifyDataSetChanged();
    }

    /**
     * 排序图片并重新统计选中的图片
     *
     * @param newPhotos 所有的图片
     */
    public void updatePhotos(Photo[] newPhotos) {
        PhotoIdComparator comparator = new PhotoIdComparator();
        // Both arrays are sorted by id descending so one merge pass can pair equal ids; the
        // caller's newPhotos array is sorted in place.
        Arrays.sort(newPhotos, comparator);
        Photo[] currentPhotos = new Photo[photos.size()];
        // currentPhotos holds the same Photo objects as photos, so changes made below show in the
        // list.
        photos.toArray(currentPhotos);
        Arrays.sort(currentPhotos, comparator);

        int i = 0;
        int j = 0;
        // Equal ids copy isChecked and selectOrder from the new photo to the current one. A
        // negative result means the new id is larger and has no match, so only i advances. A
        // positive result skips a current photo with no counterpart and leaves its state as it
        // was. Example: new ids 9, 7 and current 9, 8, 7: the 9s pair, 7 against 8 is positive, j
        // moves on, then the 7s pair.
        while (i < newPhotos.length && j < currentPhotos.length) {
            int result = comparator.compare(newPhotos[i], currentPhotos[j]);
            if (result == 0) {
                currentPhotos[j].isChecked = newPhotos[i].isChecked;
                currentPhotos[j].selectOrder = newPhotos[i].selectOrder;
                i++;
                j++;
            } else if (result < 0) {
                i++;
            } else {
                j++;
            }
        }

        notifyDataSetChanged();

        // The selection is rebuilt from photos in list order, so tap order survives only in each
        // photo's selectOrder.
        selectedPhotos.clear();
        for (Photo photo : photos) {
            if (photo.isChecked) {
                selectedPhotos.add(photo);
            }
        }

        selectedCount = selectedPhotos.size();
        UIEvent.getInstance().sendEventWithArg(12340, selectedCount);
    }
}
