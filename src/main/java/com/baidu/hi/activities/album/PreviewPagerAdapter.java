/*
 * Pages full-screen previews of a fixed Photo array in a ViewPager, building one PhotoDraweeView
 * per page with the tap listeners set beforehand. Each setPrimaryItem records the view and, when
 * the position differs from the last one, loads that photo's local file into it at screen-height
 * bounds and updates the optional "n/total" counter. reset clears the remembered position so the
 * next setPrimaryItem loads again.
 */
package com.baidu.hi.activities.album;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.entity.Photo;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

/**
 * 相片预览页面分页适配器
 */
public class PreviewPagerAdapter extends PagerAdapter {

    private final Photo[] photos;

    private ResizeOptions resizeOptions;

    /**
     * -1 means nothing shown yet, so the first setPrimaryItem always loads.
     */
    private int currentPosition = -1;

    private Photo currentPhoto;

    private TextView textView;

    private PhotoDraweeView primaryView;

    private OnPhotoTapListener photoTapListener;

    private OnViewTapListener viewTapListener;

    PreviewPagerAdapter(Photo[] photos) {
        this.photos = photos;
    }

    void setTextView(TextView textView) {
        this.textView = textView;
    }

    void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    /**
     * Makes the next setPrimaryItem reload, and drops the photo that was shown from the image
     * caches (ImageLoader.prefetchImage evicts it) so the reload reads the file again. primaryView
     * must already be set, so setPrimaryItem has to run first.
     */
    void reset() {
        currentPosition = -1;
        if (currentPhoto != null && !TextUtils.isEmpty(currentPhoto.url)) {
            Uri uri = Uri.fromFile(new File(currentPhoto.url));
            ImageLoader.getInstance().prefetchImage(uri);
        }
        currentPhoto = null;
        primaryView.setTag(null);
    }

    @Override
    public int getCount() {
        return photos.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoDraweeView photoDraweeView = new PhotoDraweeView(container.getContext());
        container.addView(photoDraweeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Listeners are read when the page is created, so they must be set before the ViewPager
        // instantiates pages.
        photoDraweeView.setOnViewTapListener(viewTapListener);
        photoDraweeView.setOnPhotoTapListener(photoTapListener);
        return photoDraweeView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The ViewPager calls this repeatedly for the same page; the view is stored every time,
        // but showPosition skips the reload unless the position changed.
        primaryView = (PhotoDraweeView) object;
        showPosition(position);
    }

    private void showPosition(int position) {
        if (currentPosition == position) {
            return;
        }

        currentPosition = position;
        // Relies on position being below getCount, as ViewPager positions are.
        currentPhoto = photos[currentPosition];
        loadImage();
        updateCounter();
    }

    private void loadImage() {
        if (resizeOptions == null) {
            // Square bounds of the screen height, computed on the first load and reused for every
            // page.
            int height = ScreenMetrics.getInstance().getScreenHeight();
            resizeOptions = new ResizeOptions(height, height);
        }

        ImageLoader.getInstance().loadLocalPhoto(currentPhoto.url, resizeOptions, primaryView);
    }

    private void updateCounter() {
        if (textView != null) {
            int totalCount = photos.length;
            // The counter is one-based: position 2 of 7 photos shows 3/7.
            String text = (currentPosition + 1) + "/" + totalCount;
            textView.setText(text);
        }
    }
}
