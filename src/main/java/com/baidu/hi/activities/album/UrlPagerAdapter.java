/*
 * Pages full-screen through images given either as URLs or as base64-encoded data, using the same
 * lazy pattern as the photo pager. Pages are created empty in instantiateItem. When setPrimaryItem
 * reports a new position, updatePage picks that entry and loadCurrentImage fills the current view.
 * URLs go through ImageLoader, while data strings are decoded to a Bitmap in place. The URL array
 * takes precedence whenever it is non-empty; otherwise the data array supplies the page count and
 * content.
 */
package com.baidu.hi.activities.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

/**
 * @ClassName: UrlPagerAdapter
 * @Function: 单个大图展示界面适配器
 */
public class UrlPagerAdapter extends PagerAdapter {

    /**
     * When non-null and non-empty, this array alone sets the page count. If it is null or empty,
     * imageData must be non-null, because getCount and the page indicator then read
     * imageData.length.
     */
    private final String[] imageUrls;
    private final String[] imageData;

    /**
     * Starts at -1 so the first primary page always loads.
     */
    private int currentPosition = -1;
    /**
     * Set by updatePage from whichever array covers the position. loadCurrentImage uses the data
     * string only when currentUrl is empty.
     */
    private String currentUrl;
    private String currentImageData;

    private PhotoDraweeView photoView;
    private com.facebook.imagepipeline.common.ResizeOptions imageSize;

    private TextView textView;

    private View.OnLongClickListener longClickListener;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;

    UrlPagerAdapter(String[] imageUrls, String[] imageData) {
        this.imageUrls = imageUrls;
        this.imageData = imageData;
    }

    void setTextView(TextView textView) {
        this.textView = textView;
    }

    void setPhotoTapListener(OnPhotoTapListener photoTapListener) {
        this.photoTapListener = photoTapListener;
    }

    void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    void setViewTapListener(OnViewTapListener viewTapListener) {
        this.viewTapListener = viewTapListener;
    }

    @Override
    public int getCount() {
        // For example, 3 URLs and 2 data strings give 3 pages, while an empty URL array with 2
        // data strings gives 2.
        return imageUrls != null && imageUrls.length > 0 ? imageUrls.length : imageData.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
        viewGroup.removeView((View) object);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int i) {
        PhotoDraweeView photoDraweeView = new PhotoDraweeView(viewGroup.getContext());
        viewGroup.addView(photoDraweeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        photoDraweeView.setOnPhotoTapListener(photoTapListener);
        photoDraweeView.setOnViewTapListener(viewTapListener);
        photoDraweeView.setOnLongClickListener(longClickListener);
        return photoDraweeView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        photoView = (PhotoDraweeView) object;
        // setPrimaryItem fires repeatedly for the same page, and updatePage skips repeats.
        updatePage(position);
    }

    private void updatePage(int newPosition) {
        if(currentPosition == newPosition) {
            return;
        }

        currentPosition = newPosition;
        // The length checks keep out-of-range positions from indexing either array. If neither
        // array covers the position, both cached values keep what the previous page set.
        if (imageUrls != null && imageUrls.length > newPosition) {
            currentUrl = imageUrls[newPosition];
        } else if (imageData != null && imageData.length > newPosition) {
            currentImageData = imageData[newPosition];
        }

        loadCurrentImage();
        updatePageIndicator();
    }

    private void loadCurrentImage() {
        // A data string is shown only when there is no URL. Decoding runs on the calling thread,
        // and a null result leaves the view with no bitmap.
        if (TextUtils.isEmpty(currentUrl) && !TextUtils.isEmpty(currentImageData)) {
            if (photoView != null) {
                photoView.setImageBitmap(decodeBase64Image(currentImageData));
            }
            return;
        }
        // Built on first use as a square of the screen height and reused afterwards.
        if (this.imageSize == null) {
            int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
            this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(screenHeight, screenHeight);
        }
        ImageLoader.getInstance().loadPhoto(currentUrl, this.imageSize, photoView);
    }

    /**
     * 更新页码指示
     */
    private void updatePageIndicator() {
        if(textView != null) {
            int currentPageNo = currentPosition + 1;
            // Uses the same choice of array as getCount, so the counter always matches the page
            // total.
            String pageIndicator = currentPageNo + "/" + (imageUrls != null && imageUrls.length > 0 ? imageUrls.length : imageData.length);
            textView.setText(pageIndicator);
        }
    }

    /**
     * Returns null when Base64.decode rejects the string with IllegalArgumentException, or when
     * BitmapFactory cannot decode the bytes.
     */
    private Bitmap decodeBase64Image(String base64) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
        }
        return bitmap;
    }

    void disablePhotoView() {
        if(photoView != null) {
            photoView.setEnabled(false);
        }
    }
}
