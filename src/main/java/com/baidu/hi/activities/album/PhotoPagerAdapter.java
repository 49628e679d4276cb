/*
 * Shows an array of chat photos full-screen in a ViewPager and keeps one set of shared overlay
 * views (page counter, progress bar, original-image option and button) in step with the page on
 * screen. instantiateItem only creates a blank PhotoDraweeView per page. The image is loaded when
 * setPrimaryItem reports a new current page: updatePage caches that page's Photo and ChatMessage,
 * picks loader arguments from the photo's uri prefix and refreshes every overlay. Each load gets a
 * PhotoLoadCallback bound to the position and Photo of its request. Callbacks that arrive after
 * the user has paged away leave the shared overlays alone.
 */
package com.baidu.hi.activities.album;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.widget.TextProgressBar;

import java.io.File;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

/**
 * @ClassName: PhotoPagerAdapter
 * @Function: 单个大图展示界面适配器
 */
public class PhotoPagerAdapter extends PagerAdapter{

    /**
     * Indexed by pager position: getCount returns its length and updatePage reads the entry for
     * the new current page.
     */
    private final Photo[] photos;

    /**
     * Starts at -1 so the first setPrimaryItem call, at any valid position, passes the equality
     * check in updatePage. Load callbacks compare their captured position against it to decide
     * whether they may touch the overlays.
     */
    int currentPosition = -1;
    /**
     * Cached by updatePage together with messageChat. The bottom-option click handler and the
     * overlay updaters read the current page's message through these fields.
     */
    private Photo photo;
    ChatMessage messageChat;

    private PhotoDraweeView photoView;
    /**
     * Created on first use as a square of the screen height and reused for every later load.
     */
    private com.facebook.imagepipeline.common.ResizeOptions imageSize;

    //页码
    private TextView textView;
    private TextView bottomOption;
    private TextView bottomFreeDataTips;
    private Button bottomOptionBtn;
    //进度条
    private TextProgressBar progressBar;

    /**
     * The three listeners are attached only in instantiateItem, so they must be set before pages
     * are created; setting them later does not reach views that already exist.
     */
    private View.OnLongClickListener longClickListener;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;

    /**
     * Read on every successful load; when true and a listener is set, the resolved photo uri is
     * passed to onImageEdit.
     */
    boolean shouldGoImageEdit;
    ImageEditListener imageEditListener;

    public interface ImageEditListener {
        void onImageEdit(String photoUri);
    }

    PhotoPagerAdapter(Photo[] photos) {
        this.photos = photos;
    }

    public void setProgressBar(TextProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    void setTextView(TextView textView) {
        this.textView = textView;
    }

    void setBottomViews(TextView bottomOption, TextView bottomFreeDataTips, Button bottomOptionBtn) {
        this.bottomOption = bottomOption;
        // The click reloads the current page's message image into the current photo view. It reads
        // messageChat when clicked, so it always targets the page on screen.
        this.bottomOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sourceId = messageChat.getSourceId();
                String mediaPath = messageChat.getMediaPath();
                loadImage(sourceId, 8, mediaPath, 3, messageChat.getTargetId());
            }
        });
        this.bottomFreeDataTips = bottomFreeDataTips;
        this.bottomOptionBtn = bottomOptionBtn;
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

    void setImageEditOptions(boolean shouldGoImageEdit, ImageEditListener imageEditListener) {
        this.shouldGoImageEdit = shouldGoImageEdit;
        this.imageEditListener = imageEditListener;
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
    public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object object) {
        viewGroup.removeView((View) object);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup viewGroup, int i) {
        // Each page starts empty. Its image is only requested once the page becomes primary, so
        // off-screen pages hold no loaded bitmap from this method.
        PhotoDraweeView photoDraweeView = new PhotoDraweeView(viewGroup.getContext());
        viewGroup.addView(photoDraweeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        photoDraweeView.setOnPhotoTapListener(photoTapListener);
        photoDraweeView.setOnViewTapListener(viewTapListener);
        photoDraweeView.setOnLongClickListener(longClickListener);
        return photoDraweeView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The pager calls this repeatedly for the same page. updatePage ignores repeats, so the
        // image is not reloaded each time.
        photoView = (PhotoDraweeView) object;
        updatePage(position);
    }

    /**
     * @param sourceId  资源id
     * @param imageSize 图片大小
     * @param path      图片本地路径
     * @param source    图片来源
     * @param groupId   图片归属id
     * @Function 加载图片
     */
    void loadImage(final String sourceId, int imageSize, final String path, int source, final long groupId) {
        // Kept lazy so ScreenMetrics is only queried once a load is actually made.
        if(this.imageSize == null) {
            int screenHeight = ScreenMetrics.getInstance().getScreenHeight();
            this.imageSize = new com.facebook.imagepipeline.common.ResizeOptions(screenHeight, screenHeight);
        }

        // The callback captures currentPosition and photo as they are at request time. Later
        // callbacks can then tell whether their page is still the one on screen.
        ImageLoader.getInstance().loadPersonImage(sourceId, imageSize, path, source, groupId, this.imageSize, photoView, R.drawable.black_bg, new PhotoLoadCallback(currentPosition, photo), true);
    }

    /**
     * Carries the position and Photo of one load request, so results for a page that is no longer
     * current cannot overwrite the shared progress bar or bottom views.
     */
    private class PhotoLoadCallback implements ImageLoader.LoadCallback {
        private final int position;
        private final Photo photo;

        PhotoLoadCallback(int position, Photo photo) {
            this.position = position;
            this.photo = photo;
        }

        @Override
        public void onSuccess() {
            // Path resolution and the edit notification run even for a page the user has left, so
            // that page's Photo still gets its local uri. Only the overlay updates below are
            // restricted to the current page.
            resolvePhotoPath();
            notifyImageEdit(photo.uri);
            if(!this.isCurrentPosition()) {
                return;
            }

            updateProgress(true, 100);
            updateBottomOption();
            updateBottomOptionBtn();
        }

        @Override
        public void onFail() {
            // A failed load hides the progress bar and resets it to 0, but only when the page is
            // still current.
            if(!this.isCurrentPosition()) {
                return;
            }

            updateProgress(false, 0);
        }

        @Override
        public void onProgress(int percentage) {
            if(!this.isCurrentPosition()) {
                return;
            }

            updateProgress(true, percentage);
        }

        private boolean isCurrentPosition() {
            return currentPosition == this.position;
        }

        /**
         * 优先解析原图路径
         */
        private void resolvePhotoPath() {
            // The original image under SOURCE_IMAGE_PATH wins over the one under
            // RETRIEVE_IMAGE_PATH, then the big picture the viewer fetched into LOCAL_IMAGE_DIR (the
            // path the menu goes by too). If none of them exists, uri stays as it was.
            String sourceId = this.photo.messageChat.getSourceId();
            if(!TextUtils.isEmpty(sourceId)) {
                String sourcePath = Constant.SOURCE_IMAGE_PATH +  sourceId;
                File source = new File(sourcePath);
                if(source.exists()) {
                    this.photo.uri = sourcePath;
                    return;
                }
            }

            String relativePath = this.photo.messageChat.getMediaPath();
            if(!TextUtils.isEmpty(relativePath)) {
                String retrievePath = Constant.RETRIEVE_IMAGE_PATH + relativePath;
                File retrieve = new File(retrievePath);
                if(retrieve.exists()) {
                    this.photo.uri = retrievePath;
                } else if (new File(Constant.LOCAL_IMAGE_DIR + relativePath).exists()) {
                    this.photo.uri = this.photo.path = Constant.LOCAL_IMAGE_DIR + relativePath;
                }
            }
        }

        private void notifyImageEdit(String photoUri) {
            // Both the flag and the listener are needed. With setImageEditOptions never called,
            // nothing is sent.
            if(shouldGoImageEdit && imageEditListener != null) {
                imageEditListener.onImageEdit(photoUri);
            }
        }
    }

    /**
     * Values over 99 count as done. For example, show=true with 100 hides the bar at 100,
     * show=true with 99 shows it at 99, and show=false hides it at 0. progressBar is used without
     * a null check, so setProgressBar must be called before any page becomes primary.
     */
    void updateProgress(boolean show, int progress) {
        if (show) {
            if (progress > 99) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
    }

    private void updatePage(int newPosition) {
        // Returns when the position is unchanged, so repeated setPrimaryItem calls do not restart
        // the load.
        if(currentPosition == newPosition) {
            return;
        }

        currentPosition = newPosition;
        photo = photos[newPosition];
        this.messageChat = photo.messageChat;

        // photo and messageChat are assigned first because loadCurrentPhoto and the overlay
        // updaters read them. The final updateProgress(false, 0) clears the previous page's bar,
        // and the new load's callbacks then show progress again.
        loadCurrentPhoto();
        updatePageIndicator();
        updateBottomOption();
        updateBottomOptionBtn();
        updateProgress(false, 0);
    }

    /**
     * 加载当前展示图片
     */
    private void loadCurrentPhoto() {
        // These defaults apply as-is when the uri is under SOURCE_IMAGE_PATH; the other branches
        // override some of them. photo.uri must be non-null here because startsWith is called on
        // it.
        int size = 8;
        int source = 5;
        String url;

        String photoUri = photo.uri;

        String mineImageSeq;
        // The prefixes are tested in this order and the first match decides. A uri under none of
        // them falls through to the last branch with source 1.
        if(photoUri.startsWith(Constant.SOURCE_IMAGE_PATH)) {
            url = messageChat.getMediaPath();
            mineImageSeq = messageChat.getSourceId();
        } else if (photoUri.startsWith(Constant.RETRIEVE_IMAGE_PATH)) {
            if (photo.mine) {
                source = 3;
                url = messageChat.getMediaPath();
                mineImageSeq = messageChat.getSourceId();
            } else {
                // Worked case: a photo that is not mine, with its uri under RETRIEVE_IMAGE_PATH,
                // loads with source 0, size 3, a null url and the media path as the sequence. In
                // the branches that differ by ownership, mine photos pass the source id and other
                // photos pass the media path.
                source = 0;
                size = 3;
                url = null;
                mineImageSeq = messageChat.getMediaPath();
            }
        } else if(photoUri.startsWith(Constant.LOCAL_IMAGE_DIR)) {
            if (photo.mine) {
                url = messageChat.getMediaPath();
                mineImageSeq = messageChat.getSourceId();
            } else {
                size = 3;
                url = messageChat.getMediaPath();
                mineImageSeq = messageChat.getMediaPath();
            }
        } else {
            if (photo.mine) {
                source = 1;
                url = messageChat.getMediaPath();
                mineImageSeq = messageChat.getSourceId();
            } else {
                source = 1;
                size = 3;
                url = messageChat.getMediaPath();
                mineImageSeq = messageChat.getMediaPath();
            }
        }

        loadImage(mineImageSeq, size, url, source, messageChat.getTargetId());
    }

    /**
     * 更新页码指示
     */
    private void updatePageIndicator() {
        if(textView != null) {
            // Positions are zero-based, so position 0 of 5 photos shows "1/5".
            int currentPageNo = currentPosition + 1;
            String pageIndicator = currentPageNo + "/" + photos.length;
            textView.setText(pageIndicator);
        }
    }

    void updateBottomOption() {
        if (bottomOption == null || bottomFreeDataTips == null) {
            return;
        }

        // The option is offered only for photos whose uri is under RETRIEVE_IMAGE_PATH. It also
        // needs a non-empty source id and a message no older than ChatListAdapter.picDueMillis by
        // server time.
        if (photo != null && messageChat != null && (photo.uri != null && photo.uri.startsWith(Constant.RETRIEVE_IMAGE_PATH))) {
            String sourceId = messageChat.getSourceId();
            long iSize = messageChat.getMessageSeq();
            // The message's time string must parse as a long, or Long.parseLong throws
            // NumberFormatException. The age is the server time minus this value.
            long iTime = Long.parseLong(messageChat.getTimeString());
            boolean isInvalid = ServerTimeLogic.getInstance().getServerTime() - iTime > ChatListAdapter.picDueMillis;
            if (sourceId != null && sourceId.length() > 0 && !isInvalid) {
                // The size shown in the label is formatted from getMessageSeq.
                bottomOption.setText(bottomOption.getResources().getString(R.string.button_view_originalimage, FileUtil.formatFileSize(iSize)));
                bottomOption.setVisibility(View.VISIBLE);
                // The free-data tip is shown alongside the option only while HolyCardLogic reports
                // the card as active.
                boolean showFreeTips = HolyCardLogic.getInstance().isHolyCardActive();
                bottomFreeDataTips.setVisibility(showFreeTips ? View.VISIBLE : View.GONE);
                return;
            }
        }

        // Any failed condition above hides both views, so a stale option from the previous page
        // never stays visible.
        bottomOption.setVisibility(View.GONE);
        bottomFreeDataTips.setVisibility(View.GONE);
    }

    void updateBottomOptionBtn() {
        if (bottomOptionBtn != null) {
            // Shown for retrieve-path, source-path and local-path photos only. This relies on photo.uri
            // being non-null.
            if (photo != null && (photo.uri.startsWith(Constant.RETRIEVE_IMAGE_PATH) || photo.uri.startsWith(Constant.SOURCE_IMAGE_PATH)
                    || photo.uri.startsWith(Constant.LOCAL_IMAGE_DIR))) {
                bottomOptionBtn.setVisibility(View.VISIBLE);
            } else {
                bottomOptionBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Affects only the current primary page's view; before the first setPrimaryItem there is none,
     * and the call does nothing.
     */
    void disablePhotoView() {
        if(photoView != null) {
            photoView.setEnabled(false);
        }
    }
}
