/*
 * Pages a fixed Photo array in a ViewPager, one new PhotoDraweeView per page, loading the primary
 * page's local file at screen-height bounds and updating an optional "n/total" counter. Videos get
 * a play icon overlay and tap handlers that open the file in an external viewer through a
 * FileProvider uri, while other photos get the tap listeners set on the adapter. All of this
 * happens in setPrimaryItem, and only when the position differs from the previous one.
 */
package com.baidu.hi.activities.album;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

public class PreviewWebPagerAdapter extends PagerAdapter {

    private final Photo[] photos;

    /**
     * -1 until the first setPrimaryItem; repeated calls for the same position return early, so
     * loading and listener setup happen once per page change.
     */
    private int currentPosition = -1;

    private ResizeOptions resizeOptions;

    private TextView textView;

    private OnPhotoTapListener photoTapListener;

    private OnViewTapListener viewTapListener;

    public PreviewWebPagerAdapter(Photo[] photos) {
        this.photos = photos;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    @Override
    public int getCount() {
        return photos.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoDraweeView photoDraweeView = new PhotoDraweeView(container.getContext());
        // No tap listeners are set here; setPrimaryItem assigns them, so a page has none until it
        // first becomes primary.
        container.addView(photoDraweeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoDraweeView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (currentPosition == position) {
            return;
        }

        currentPosition = position;

        Photo photo = photos[currentPosition];
        PhotoDraweeView view = (PhotoDraweeView) object;

        if (resizeOptions == null) {
            // Square bounds of the screen height, created on the first load and reused.
            int height = ScreenMetrics.getInstance().getScreenHeight();
            resizeOptions = new ResizeOptions(height, height);
        }

        ImageLoader.getInstance().loadLocalPhoto(photo.url, resizeOptions, view);

        // For a video the play icon is centered unscaled over the frame; if the drawable cannot be
        // loaded the overlay is cleared instead.
        if (photo.isVideo) {
            GenericDraweeHierarchy hierarchy = view.getHierarchy();
            Drawable drawable = ActivityCompat.getDrawable(
                    container.getContext(),
                    R.drawable.preview_video_playicon
            );
            if (drawable != null) {
                hierarchy.setOverlayImage(
                        new ScaleTypeDrawable(
                                drawable,
                                ScalingUtils.ScaleType.CENTER
                        )
                );
            } else {
                hierarchy.setOverlayImage(null);
            }

            // Both tap listeners start playback of this photo's url, replacing the adapter's own
            // listeners for this page.
            view.setOnPhotoTapListener(new VideoPhotoTapHandler(photo.url));
            view.setOnViewTapListener(new VideoViewTapHandler(photo.url));
        } else {
            view.setOnPhotoTapListener(photoTapListener);
            view.setOnViewTapListener(viewTapListener);
        }

        // One-based counter: the first of 4 photos shows 1/4.
        if (textView != null) {
            String text = (currentPosition + 1) + "/" + getCount();
            textView.setText(text);
        }

    }

    /**
     * 启动视频播发
     */
    private abstract class VideoLauncher {
        void playVideo(View view, String path) {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The FileProvider authority is the package name plus .fileprovider, so it must
                // match a provider declared for the app, or getUriForFile throws.
                intent.setDataAndType(FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName() + ".fileprovider", new File(path)), "video/*");
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * 视频播发点击处理
     */
    private class VideoViewTapHandler extends VideoLauncher implements OnViewTapListener {
        /**
         * The url is captured per page so each handler plays the photo it was created for.
         */
        private final String url;

        VideoViewTapHandler(String url) {
            this.url = url;
        }

        @Override
        public void onViewTap(View view, float x, float y) {
            playVideo(view, url);
        }
    }

    /**
     * 视频播发点击处理
     */
    private class VideoPhotoTapHandler extends VideoLauncher implements OnPhotoTapListener {
        private final String url;

        VideoPhotoTapHandler(String url) {
            this.url = url;
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            playVideo(view, url);
        }
    }
}
