/*
 * Backs a grid of chat pictures and videos in a RecyclerView. Callers add pages of
 * PictureWallEntity at either end, remove them by entity or by base message id, and toggle a
 * select mode in which up to nine non-placeholder items can be ticked. The pictures list is the
 * shared state: every mutator updates the GridLabelIndexer with the new count before notifying the
 * view, and the indexer's label callback reads back into that same list. Binding draws either a
 * thumbnail or a file-type tile, and a tap routes to a file opener, a video preview, or an image
 * pager built from the entries not from BOS.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.PreviewImageDetails;
import com.baidu.hi.activities.album.PreviewVideoDetails;
import com.baidu.hi.common.chat.action.FileShareOpenAction;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.video.download.ClusterRegistry;
import com.baidu.hi.widget.GridLabelIndexer;
import com.baidu.hi.widget.HiCheckBox;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PictureWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Maps item positions to labels for the grid. It reads labels straight from pictures, so it
     * has to be updated after every change in size.
     */
    private final GridLabelIndexer indexer;
    private final RelativeLayout.LayoutParams itemLayoutParams;
    private final long chatId;
    private final int chatType;
    /**
     * Mutated in place. Position i here is adapter position i, and the checked flags live on these
     * entities rather than in the adapter.
     */
    final List<PictureWallEntity> pictures = new ArrayList<>();
    /**
     * When false, checkboxes are hidden on bind. Flipping it reaches rows already on screen only
     * through the notify in clearChecked.
     */
    private boolean selectMode = false;
    private final ResizeOptions resizeOptions;

    public PictureWallAdapter(int spanCount, long chatId, int chatType, ResizeOptions roundedTo200x200Options) {
        // Starts at count 0 because pictures is still empty at construction. The add and remove
        // methods push the real count later.
        indexer = new GridLabelIndexer(pictures.size(), spanCount) {
            @Override
            public String getItemLabel(int index) {
                // A negative index yields an empty label instead of an out-of-range lookup.
                return index < 0 ? "" : pictures.get(index).getLabel();
            }
        };
        // Cells are square and sized from the screen width: with 1080 px and spanCount 4, each
        // cell is 270 by 270. If the window service is missing, point stays at 0,0 and cells get
        // zero size. The one params object is shared by every row.
        Point point = new Point();
        WindowManager wm = (WindowManager) HiApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(point);
        }
        itemLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.width = point.x / spanCount;
        itemLayoutParams.height = point.x / spanCount;
        this.chatId = chatId;
        this.chatType = chatType;
        this.resizeOptions = roundedTo200x200Options;
    }

    /**
     * 切换选择模式， 需要清空所以已经选择的图片实体
     *
     * @return true 表示开启了图片选择模式 false 表示关闭选择模式
     */
    @UiThread
    public boolean toggleSelectMode() {
        selectMode = !selectMode;
        // Clearing with notify rebinds every row, so checkboxes appear or vanish under the new
        // mode and no earlier ticks survive the switch.
        clearChecked(true);
        return selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * 对所有的实体清除掉选择的标识
     * 这个函数需要在UI线程上调用
     *
     * @param notify 同时发送刷新表格的通知
     */
    @UiThread
    public void clearChecked(boolean notify) {
        for (PictureWallEntity entity : pictures) {
            entity.setChecked(false);
        }
        // Passing false lets a caller combine this with its own refresh.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public boolean containsEntity(PictureWallEntity entity) {
        return pictures.contains(entity);
    }

    @UiThread
    public void addAllFirst(List<PictureWallEntity> toBeInsert) {
        pictures.addAll(0, toBeInsert);
        // The indexer has to see the new count before the view asks for labels, hence the update
        // comes before the insert notification.
        indexer.update(getItemCount());
        notifyItemRangeInserted(0, toBeInsert.size());
    }

    @UiThread
    public void addAllLast(List<PictureWallEntity> toBeAdded) {
        // The old size is the first new position: with 10 items and 5 added, the range notified is
        // 10 to 14.
        int lastInsert = pictures.size();
        pictures.addAll(toBeAdded);
        indexer.update(getItemCount());
        notifyItemRangeInserted(lastInsert, toBeAdded.size());
    }

    /**
     * 从pictures中移除所有找到的实体
     *
     * @param entities 需要移除的实体列表
     */
    @UiThread
    public void removeAllItems(List<PictureWallEntity> entities) {
        // removeAll matches by equals and can drop items scattered through the list, so a full
        // refresh is used instead of range notifications.
        pictures.removeAll(entities);
        indexer.update(getItemCount());
        notifyDataSetChanged();
    }

    /**
     * 从pictures中移除所有与BaseMsgId一致的实体 这个函数需要在UI线程上调用
     *
     * @param baseMsgId 需要移除的实体的消息id
     * @return true表示移除了数据 false表示无法找到指定的实体
     */
    @UiThread
    public boolean removeByMsgId(long baseMsgId, long originId) {
        boolean removed = false;
        // Removing through the iterator avoids a ConcurrentModificationException. Every entity
        // with the given base message id is removed, not just the first.
        Iterator<PictureWallEntity> iterator = pictures.iterator();
        while (iterator.hasNext()) {
            PictureWallEntity next = iterator.next();
            if (next.getsBaseMsgId() == baseMsgId) {
                removed = true;
                iterator.remove();
            }
        }
        // When nothing matched, the indexer and the view are left untouched and false is returned.
        if (removed) {
            indexer.update(getItemCount());
            notifyDataSetChanged();
        }
        return removed;
    }

    @Nullable
    public PictureWallEntity getFirstRealEntity() {
        // Skips placeholder entries from the front. Returns null when the list is empty or holds
        // only placeholders.
        if (!isEmpty()) {
            for (int i = 0; i < pictures.size(); i++) {
                PictureWallEntity entity = pictures.get(i);
                if (!entity.isPlaceholder()) {
                    return pictures.get(i);
                }
            }
            return null;
        } else {
            return null;
        }
    }
    @Nullable
    public PictureWallEntity getLastEntity() {
        // Unlike getFirstRealEntity, this can return a placeholder.
        if (!isEmpty()) {
            return pictures.get(pictures.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isEmpty() {
        return pictures.isEmpty();
    }

    public GridLabelIndexer getIndexer() {
        return indexer;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PictureWallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_picturewall, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawhHolder, int position) {
        // The position is stored on the row view as its tag, so it can be read back from the view.
        rawhHolder.itemView.setTag(position);
        // getItemViewType always returns 1, so every row takes this branch.
        if (rawhHolder.getItemViewType() == 1) {
            final PictureWallEntity item = pictures.get(position);
            final PictureWallViewHolder viewHolder = (PictureWallViewHolder) rawhHolder;
            viewHolder.itemView.setLayoutParams(itemLayoutParams);
            // Rows are recycled, so every visual state is set on each bind. Placeholders never
            // show a checkbox, even in select mode.
            viewHolder.checkBox.setVisibility(selectMode && !item.isPlaceholder() ? View.VISIBLE : View.GONE);
            viewHolder.checkBox.setChecked(item.isChecked());
            if (item.isExpired()) {
                viewHolder.invalidFlagView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.invalidFlagView.setVisibility(View.GONE);
            }
            // File-style tiles show the real file name, a fixed default drawable and a type badge,
            // in place of a loaded thumbnail.
            if (item.showByFile()) { //根据实际的文件类型来展示缩略图
                viewHolder.fileNameView.setText(item.getRealFileName());
                viewHolder.videoIcon.setVisibility(View.VISIBLE);
                viewHolder.maskView.setVisibility(View.GONE);
                if (item.isImage()) {
                    ImageLoader.getInstance().loadResourceImage(R.drawable.ic_default_headicon2, resizeOptions, viewHolder.thumbView);
                    viewHolder.videoIcon.setImageResource(R.drawable.ic_picwall_img);
                } else if (item.isVideo()) {
                    ImageLoader.getInstance().loadResourceImage(R.drawable.ic_default_headicon7, resizeOptions, viewHolder.thumbView);
                    viewHolder.videoIcon.setImageResource(R.drawable.ic_picwall_video);
                }
            } else {
                // Clears any name left by a recycled file tile. Videos get the play badge and the
                // mask, and placeholders pass a null file name instead of their own.
                viewHolder.fileNameView.setText("");
                viewHolder.videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                viewHolder.maskView.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                ImageLoader.getInstance().loadPlaceholderImage(
                    item.isPlaceholder() ? null : item.getFileName(),
                    item.getFromUser(), resizeOptions, R.drawable.ic_default_headicon9, viewHolder.thumbView, true);
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Placeholders ignore taps.
                    if (!item.isPlaceholder()) {
                        openPreview(viewHolder, item, viewHolder.itemView);
                    }
                }
            });
            viewHolder.checkBox.setOnCheckedChangeListenerExt(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (item.isPlaceholder()) { // 占位的实体不允许被选择
                        buttonView.setChecked(false);
                    } else {
                        // Caps the selection at nine. With nine already checked, ticking a tenth
                        // resets the box and shows a toast, leaving the entity unchecked.
                        // getCheckedEntities rescans the whole list on each change.
                        if (isChecked && getCheckedEntities().size() >= 9) {
                            buttonView.setChecked(false);
                            ToastUtil.showToast(HiApplication.context.getString(R.string.photo_select_overnum_toast, 9));
                        } else {
                            // The entity is found by the holder's adapter position at the time of
                            // the change, not by the position passed to this bind.
                            pictures.get(rawhHolder.getAdapterPosition()).setChecked(isChecked);
                        }
                    }
                }
            });
        }
    }

    void openPreview(@NonNull PictureWallViewHolder viewHolder, @NonNull PictureWallEntity item, @NonNull View itemView) {
        if (item.isFromBos()) { // 如果来自服务器， 直接使用chatInfo对象
            ChatInformation chatInfo = item.toChatInformation();
            // Without chat information there is nothing to open, so the tap does nothing.
            if (chatInfo == null) {
                return;
            }
            if (item.showByFile()) {
                new FileShareOpenAction(viewHolder.getContext(), chatInfo, null).onClick();
            } else {
                // The video preview gets its chat information through this static field, not
                // through the intent, so the field is set before the activity starts.
                ClusterRegistry.chatInfo = chatInfo;
                Intent intent = new Intent(viewHolder.getContext(), PreviewVideoDetails.class);
                intent.putExtra("self", false);
                viewHolder.getContext().startActivity(intent);
            }
        } else {
            // Starts as the position in pictures and is rewritten below to the index within the
            // filtered list.
            int currentIndex = viewHolder.getAdapterPosition();
            //来自数据库的图片实体
            Intent intent = new Intent(viewHolder.getContext(), PreviewImageDetails.class);
            intent.putExtra("start_activity_from", "start_activity_from_picture_wall");
            List<PictureWallEntity> dbEntity = new ArrayList<>();
            // Builds the pager list from entries not from BOS and remaps the tapped index. With
            // pictures [a, B, c, d], where B is from BOS and c is tapped at 2, the list becomes
            // [a, c, d] and the index becomes 1.
            for (int i = 0; i < pictures.size(); i++) {
                PictureWallEntity next = pictures.get(i);
                if (!next.isFromBos()) {
                    dbEntity.add(next);
                    if (i == currentIndex) { //这个是当前选择的图片
                        currentIndex = dbEntity.size() - 1;
                    }
                }
            }
            intent.putExtra("key_image_position", currentIndex);
            // The list is handed over through a static setter, not through the intent.
            PreviewImageDetails.setPictureWallEntity(dbEntity);
            intent.putExtra("chat_intent_chatId", chatId);
            intent.putExtra("key_images_is_group", chatType);
            viewHolder.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return pictures.size();
    }

    /**
     * 获取所有被勾中的条目 注意该方法的返回值应该以临时变量的形式使用
     * 不应该长期保持对其的引用
     *
     * @return 被勾中的条目的信息
     */
    @NonNull
    public List<PictureWallEntity> getCheckedEntities() {
        // A new list on each call, so changing it does not touch the adapter's entities list.
        List<PictureWallEntity> checks = new ArrayList<>();
        for (PictureWallEntity entity : pictures) {
            if (entity.isChecked()) {
                checks.add(entity);
            }
        }
        return checks;
    }

    @Override
    public int getItemViewType(int position) {
        // Single view type, the value that onBindViewHolder checks for.
        return 1;
    }

    /**
     * Looks up a cell's subviews once per inflated row, so binding does not repeat the lookups.
     */
    private static class PictureWallViewHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView thumbView;
        final HiCheckBox checkBox;
        final ImageView videoIcon;
        final TextView invalidFlagView;
        final TextView fileNameView;
        final View maskView;

        PictureWallViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            checkBox = itemView.findViewById(R.id.image_selected_checkbox);
            videoIcon = itemView.findViewById(R.id.iv_video);
            invalidFlagView = itemView.findViewById(R.id.invalid_flag);
            fileNameView = itemView.findViewById(R.id.fileName);
            maskView = itemView.findViewById(R.id.mask_layer);
        }

        Context getContext() {
            return itemView.getContext();
        }
    }

}
