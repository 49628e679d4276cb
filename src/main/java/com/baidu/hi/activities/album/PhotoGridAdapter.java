/*
 * Shows a RecyclerView grid of the checked photos passed to setPhotos, each loaded from its local
 * file at a fixed thumbnail size and drawn with a border whose color marks the selected photo.
 * onCreateViewHolder computes that size once, onBindViewHolder passes url, id, size, listener and
 * selection state to ImageViewHolder.bind, and ItemClickWrapper forwards taps to the
 * ItemClickListener with the photo id.
 */
package com.baidu.hi.activities.album;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.R;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 相片选择网格适配器
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.ImageViewHolder> {

    /**
     * Holds only the photos that passed the filter in setPhotos; indexes here are the adapter
     * positions.
     */
    private final List<Photo> photos = new ArrayList<>();

    /**
     * Compared by photoId, not by reference, when binding; changing it shows only once items are
     * rebound.
     */
    private Photo selectedPhoto;

    private ResizeOptions resizeOptions;

    private ItemClickListener itemClickListener;

    PhotoGridAdapter() {
    }

    /**
     * 设置图片
     *
     * @param photos 要设置的图片
     */
    public void setPhotos(Photo[] photos) {
        // A null array leaves the current list and display unchanged; any non-null array, even an
        // empty one, replaces the list.
        if (photos != null) {
            this.photos.clear();
            for (Photo photo : photos) {
                // Keeps only checked photos with a positive id: an array of 5 with 3 checked, one
                // of them with id 0, yields 2 items.
                if (photo.isChecked && photo.photoId > 0) {
                    this.photos.add(photo);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, so a caller's changes alter the data without any notify
     * call.
     */
    public List<Photo> getPhotos() {
        return photos;
    }

    void setSelectedPhoto(Photo photo) {
        selectedPhoto = photo;
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * 设置item点击事件
     */
    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    @NonNull
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Built from the first parent seen and reused, giving square decode bounds of the px_81
        // dimension for every cell.
        if (resizeOptions == null) {
            int width = parent.getResources().getDimensionPixelSize(R.dimen.px_81);
            resizeOptions = new ResizeOptions(width, width);
        }
        return ImageViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        Photo photo = photos.get(position);
        holder.bind(
                photo.url,
                photo.photoId,
                resizeOptions,
                itemClickListener,
                (selectedPhoto != null && selectedPhoto.photoId == photo.photoId)
        );
    }

    public interface ItemClickListener {
        void onClick(View view, long id);
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.preview_image);
        }

        static ImageViewHolder create(ViewGroup parent) {
            return new ImageViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.preview_image_item,
                            parent,
                            false
                    )
            );
        }

        void bind(String path, long id, ResizeOptions options,
                  ItemClickListener itemClickListener, boolean selected) {
            ImageLoader.getInstance().loadLocalFile(path, options, imageView);

            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            RoundingParams params = new RoundingParams();
            // The border takes the first color for the selected photo and the second for all
            // others, with the px_3 dimension as width; a fresh RoundingParams replaces the
            // previous one on every bind.
            params.setBorder(
                    selected ? 0xFF59A6FF : 0xFFFFFFFF,
                    imageView.getResources().getDimension(R.dimen.px_3)
            );
            hierarchy.setRoundingParams(params);

            // A new wrapper on each bind ties the click to this photo's id, since the holder may
            // be rebound to another photo.
            imageView.setOnClickListener(new ItemClickWrapper(itemClickListener, id));
        }
    }

    static class ItemClickWrapper implements View.OnClickListener {

        private final ItemClickListener listener;
        /**
         * Holds the photo id passed from bind, not an adapter position.
         */
        private final long position;

        ItemClickWrapper(ItemClickListener listener, long position) {
            this.listener = listener;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // Taps arriving while no listener was set at bind time are ignored.
            if (listener != null) {
                listener.onClick(view, position);
            }
        }
    }
}
