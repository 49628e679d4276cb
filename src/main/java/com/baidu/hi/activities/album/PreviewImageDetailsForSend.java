/*
 * Full-screen previewer for a batch of photos handed over through PhotoCache. The user pages
 * through large images, ticks a numbered selection, toggles full-size sending, edits one image,
 * and then either sends the selection or returns it. initParam reads the photo array and options
 * from the launching intent, and connects a ViewPager of large images to a horizontal RecyclerView
 * of thumbnails. After every change, the update* methods resync the check box, counters, send
 * label and size label from the shared photoList. Each Photo's isChecked, selectedOrder, path and
 * imageId are changed in place, and goBack hands the same array back through PhotoCache. Sending
 * routes the photos by selectImageType and caller name, then posts event 12344 through UIEvent,
 * which ActivityHandler answers by marking the batch sent and finishing.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PhotoAdapter;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.eapp.event.PicJsUploadEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.EditCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NumberCheckBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查看大图，并选择、编辑、发送图片
 */
@SuppressLint("InflateParams")
public class PreviewImageDetailsForSend extends BaseActivity implements
        ViewPager.OnPageChangeListener, PhotoGridAdapter.ItemClickListener,
        me.relex.photodraweeview.OnPhotoTapListener, me.relex.photodraweeview.OnViewTapListener {
    private static final String TAG = "PreviewImageDetailsForSend";

    public static final String FLAG_IMAGE_ALL = "flag_image_all";
    public static final String FLAG_IMAGE_SELECTED = "flag_image_selected";
    public static final String FLAG_IMAGE_SELECTED_ORDER = "flag_image_selected_order";
    /**
     * Extra key whose int value is the PhotoCache id of the photo array; initParam reads it, and
     * goBack writes it back under a new id.
     */
    public static final String KEY_IMAGES_ARRAY_ID = "key_images_array_id";
    /**
     * Extra key for the index of the photo shown first; it must be a valid index, because
     * initParam indexes photoList with it directly.
     */
    public static final String KEY_IMAGE_POSITION = "key_image_position";
    /**
     * Extra key for the full-size flag, read on entry and returned by goBack.
     */
    public static final String KEY_IMAGES_ISFULLIMAGE = "key_images_isfullimage";

    MultiTouchViewPager view_pager;
    private TextView title_text;
    /**
     * Index of the page shown in view_pager; every update* method and listener reads photoList at
     * this index, so it must stay within photoList's bounds.
     */
    int currentPosition = 0;
    /**
     * Name of the launching class from the intent; sendListener checks it for the text
     * HiWebInputView to choose the JavaScript callback route.
     */
    String fromClassName;

    private RelativeLayout navibar_layout_above;
    private RelativeLayout navibar_layout_bottom;

    RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Photos shared with the caller; their flags, order numbers, paths and ids are changed in
     * place, and the whole array is handed back in goBack.
     */
    Photo[] photoList;
    TextView dataFreeTips;
    private NumberCheckBox image_checked;
    private LinearLayout image_checked_container;
    private Button bottom_send_btn;
    private Button back_btn;
    private CheckBox bottomOptionCheckbox;

    /**
     * When false, the full-size check box stays hidden whatever the image type; it is true if the
     * intent omits KEY_SHOW_ORIGINAL_MENU.
     */
    private boolean showBottomMenu;

    boolean isFullImage = false;

    /**
     * Upper bound on checked photos, 9 unless the intent gives select_max_count; the check-box and
     * full-size listeners enforce it.
     */
    int maxCount;
    // 用于表情中，已经选中的图片数量
    int curCustomFaceCount = 0;

    // 0：相册，2：添加表情，3：网页图片上传
    static int selectImageType;
    /**
     * Cached count of checked photos, recomputed only by updateImageSelectedNum; the limit checks
     * and the next selectedOrder read it, so it must be refreshed after each isChecked change.
     */
    int selected_image_num;

    /**
     * Set true only when message 12344 arrives; once it is set, onDestroy skips deleting a camera
     * photo.
     */
    boolean isSent;

    /**
     * Holds the activity weakly, so a queued message doesn't keep a finished activity reachable;
     * messages that arrive after the activity is gone are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<PreviewImageDetailsForSend>
                activityRef;

        ActivityHandler(PreviewImageDetailsForSend activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewImageDetailsForSend activity = activityRef.get();
            if (activity != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 12398 carries a String label that becomes the size text on the
                    // full-size check box.
                    case 12398:
                        String label = (String) msg.obj;
                        activity.updateImageOptionStatus(label);
                        break;
                    // Message 12344 is the code sendListener posts after sending; the handler is
                    // unregistered from UIEvent, then isSent is set so onDestroy keeps any camera
                    // file.
                    case 12344:
                        UIEvent.getInstance().unregisterHandler(activity.initHandler());
                        activity.isSent = true;
                        activity.finish();
                        break;
                    // Message 131128 carries a boolean that shows or hides the data-free tip.
                    case 131128:
                        boolean isEnabled = (boolean) msg.obj;
                        activity.dataFreeTips.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created with the instance and returned by initHandler, so the base activity and the 12344
     * unregister call both use this one handler.
     */
    final ActivityHandler handler = new ActivityHandler(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.navibar_layout_above);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected void onDestroy() {
        // 从调用相机进入查看大图，显示完的大图需要删除，
        // 但是点击发送，就不用删除
        if (!isSent && photoList != null && photoList.length == 1 && photoList[0].fromCamera) {
            File file = new File(photoList[0].path);
            if (file.exists() && file.getAbsolutePath().startsWith(Constant.CAMERA_DIR)) {
                if (!file.delete()) {
                    LogUtil.e("ImageEventHandler", "Delete camera photo failed");
                } else {
                    // Notify media scanner to scan file
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.parse("file://" + photoList[0].path));
                    sendBroadcast(intent);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_image_details_send;
    }

    @Override
    protected void initView(Context context) {
        back_btn = (Button) findViewById(R.id.back_btn);
        image_checked = (NumberCheckBox) findViewById(R.id.image_checked);
        image_checked_container = (LinearLayout) findViewById(R.id.image_checked_container);
        bottom_send_btn = (Button) findViewById(R.id.bottom_send_btn);
        bottomOptionCheckbox = (CheckBox) findViewById(R.id.bottom_option_checkbox);

        dataFreeTips = (TextView) findViewById(R.id.data_free_tips_in_image_preview_send);
        // The initial state comes from HolyCardLogic; later changes arrive as message 131128.
        boolean dataFreeEnabled = HolyCardLogic.getInstance().isHolyCardActive();
        dataFreeTips.setVisibility(dataFreeEnabled ? View.VISIBLE : View.GONE);

        title_text = (TextView) findViewById(R.id.title_text);
        view_pager = (MultiTouchViewPager) findViewById(R.id.view_pager);
        navibar_layout_above = (RelativeLayout) findViewById(R.id.navibar_layout_above);
        navibar_layout_bottom = (RelativeLayout) findViewById(R.id.navibar_layout_bottom);

        recyclerView = (RecyclerView) findViewById(R.id.listView_preview);
        // Horizontal list used as the thumbnail strip under the pager.
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void initParam(Context context) {
        fromClassName = getIntent().getStringExtra("from_class_name");
        // Stored in a static field, so the latest launch overwrites the value for every instance.
        selectImageType = getIntent().getIntExtra("select_image_type", 0);

        curCustomFaceCount = getIntent().getIntExtra("select_custom_face_count", 0);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no photo array to show; the return keeps the rest of the method
        // from reading missing values.
        if (bundle == null) {
            finish();
            return;
        }

        currentPosition = bundle.getInt(KEY_IMAGE_POSITION, 0);
        showBottomMenu = getIntent().getBooleanExtra("KEY_SHOW_ORIGINAL_MENU", true);
        maxCount = getIntent().getIntExtra("select_max_count", 9);

        // A single-image web upload hides the check area, so photos cannot be ticked on that path.
        if (maxCount == 1 && selectImageType == 3) {
            image_checked_container.setVisibility(View.GONE);
        }

        isFullImage = bundle.getBoolean(KEY_IMAGES_ISFULLIMAGE, false);
        // The array travels through PhotoCache, keyed by an int id, rather than inside the Bundle;
        // id 0 is used if the extra is missing.
        photoList = PhotoCache.takePhotos(bundle.getInt(KEY_IMAGES_ARRAY_ID, 0));
        if (photoList != null && photoList.length != 0) {
            PreviewPagerAdapter adapter = new PreviewPagerAdapter(photoList);
            adapter.setOnPhotoTapListener(this);
            adapter.setOnViewTapListener(this);
            adapter.setTextView(title_text);
            view_pager.setAdapter(adapter);
            // The grid's selected photo is read at currentPosition at once, so an out-of-range
            // position fails here.
            view_pager.setCurrentItem(currentPosition);

            PhotoGridAdapter gridAdapter = new PhotoGridAdapter();
            gridAdapter.setSelectedPhoto(photoList[currentPosition]);
            gridAdapter.setItemClickListener(this);
            recyclerView.setAdapter(gridAdapter);

            // The count is updated first so selected_image_num is current; then the check box,
            // size label and photo sizes are synced to the incoming state.
            isSent = false;
            updateImageSelectedNum();
            updateImageSelectedStatus();
            updateImageOptionStatus(null);
            updateImageSize();

        } else {
            // An empty or missing array closes the preview.
            finish();
        }
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        // Removing before adding keeps the listener registered only once if initListener runs
        // again.
        view_pager.removeOnPageChangeListener(this);
        view_pager.addOnPageChangeListener(this);
        back_btn.setOnClickListener(backListener);
        bottom_send_btn.setOnClickListener(sendListener);
        bottomOptionCheckbox.setOnClickListener(optionClickListener);

        findViewById(R.id.btn_edit).setOnClickListener(imageEditListener);

        image_checked_container.setOnClickListener(checkContainerClickListener);
    }

    @Override
    protected void checkFling(int direction) {
    }

    void updateImageOptionStatus(String size) {
        // With isFullImage true and a non-empty label L, the text is button_xlarge_size formatted
        // with L; with null or an empty string, it is the plain button_xlarge text.
        if (isFullImage) {
            bottomOptionCheckbox.setChecked(true);
            if (size != null && size.length() > 0) {
                bottomOptionCheckbox.setText(getString(R.string.button_xlarge_size, size));
            } else {
                bottomOptionCheckbox.setText(R.string.button_xlarge);
            }
        } else {
            bottomOptionCheckbox.setChecked(false);
            bottomOptionCheckbox.setText(R.string.button_xlarge);
        }

        // Hidden when the menu is off or in custom-face mode (type 2); shown otherwise.
        if (!showBottomMenu) {
            bottomOptionCheckbox.setVisibility(View.GONE);
        } else {
            if (selectImageType == 2) {
                // 如果在表情中查看大图， 不显示原图选项
                bottomOptionCheckbox.setVisibility(View.GONE);
            } else {
                bottomOptionCheckbox.setVisibility(View.VISIBLE);
            }
        }
    }

    void updateImageSize() {
        // Only acts in full-size mode; otherwise nothing is recalculated.
        if (isFullImage) {
            ArrayList<Photo> images = new ArrayList<Photo>();
            for (Photo photo : photoList) {
                if (photo.isChecked) {
                    images.add(photo);
                }
            }

            int imageNum = images.size();
            if (imageNum > 0)
            {
                Photo[] photos = new Photo[imageNum];
                for (int i = 0; i < imageNum; i++) {
                    photos[i] = images.get(i);
                    // The flag is set on each checked Photo before ChatManager is asked to
                    // recompute sizes for exactly those photos.
                    photos[i].isFullImage = isFullImage;
                }
                // 更新选中照片的大小
                ChatManager.getInstance().updatePhotoSizes(photos);
            } else {
                // With nothing checked, the label is reset to the version without a size.
                updateImageOptionStatus(null);
            }
        }
    }

    void updateImageSelectedStatus() {
        // Camera shots get no visible check box.
        if (photoList[currentPosition].fromCamera) {
            image_checked.setVisibility(View.GONE);
        } else {
            image_checked.setVisibility(View.VISIBLE);
        }

        // An order of 1 or more is shown as that number; 0 means unselected and clears the text.
        if (photoList[currentPosition].selectedOrder >= 1) {
            image_checked.setNumber(photoList[currentPosition].selectedOrder);
        } else {
            image_checked.setText("");
        }
        if (photoList[currentPosition].isChecked) {
            image_checked.setChecked(true);
        } else {
            image_checked.setChecked(false);
        }
    }

    void updateImageSelectedNum() {
        int imageNum = 0;
        for (Photo ci : photoList) {
            if (ci.isChecked)
                imageNum++;
        }

        selected_image_num = imageNum;
        // The thumbnail strip appears only while at least one photo is checked.
        if (selected_image_num > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        if (selected_image_num > 0) {
            // Types 2 and 3 use the add labels and all other types the send labels; for example, 3
            // checked photos in album mode give folder_photos_send formatted with 3.
            if (selectImageType != 2 && selectImageType != 3) {
                bottom_send_btn.setText(getString(R.string.folder_photos_send,
                        selected_image_num));
            } else {
                bottom_send_btn.setText(getString(
                        R.string.cface_folder_photos_add_nums,
                        selected_image_num));
            }
        } else {
            if (selectImageType != 2 && selectImageType != 3) {
                bottom_send_btn.setText(getString(R.string.button_send));
            } else {
                bottom_send_btn.setText(getString(R.string.cface_folder_photos_add));
            }
        }
        // A single photo with imageId 0 never shows the strip; otherwise the grid is handed the
        // whole array each time.
        if (photoList.length == 1 && photoList[0].imageId == 0) {
            recyclerView.setVisibility(View.GONE);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof PhotoGridAdapter) {
                ((PhotoGridAdapter) adapter).setPhotos(photoList);
            }
        }
    }

    void goBack() {
        Intent intent = new Intent();
        // The array is stored under the new intent's hashCode, and that same value is written as
        // the extra, so the caller can take it back from PhotoCache.
        PhotoCache.putPhotos(intent.hashCode(), photoList);
        intent.putExtra(KEY_IMAGES_ARRAY_ID, intent.hashCode());
        intent.putExtra(KEY_IMAGES_ISFULLIMAGE, isFullImage);
        // -1 is RESULT_OK; the back key and the back button both return through here, so the
        // caller gets the current selection either way.
        setResult(-1, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /* 点击下方缩略图，切大图 */
    @Override
    public void onClick(View v, long imageId) {
        // Tapping the thumbnail of the page already shown does nothing.
        if (photoList[currentPosition].imageId == imageId) {
            return;
        }

        for (int i = 0; i < photoList.length; i++) {
            if (photoList[i].imageId == imageId) {
                currentPosition = i;
                // Changing the pager item leads to onPageSelected, which updates the check box and
                // strip; an id that is not found leaves the page unchanged.
                view_pager.setCurrentItem(currentPosition);
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /* 切大图后，更新底部缩略图状态 */
    @Override
    public void onPageSelected(int arg0) {
        currentPosition = arg0;
        updateImageSelectedStatus();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PhotoGridAdapter) {
            PhotoGridAdapter photoGridAdapter = (PhotoGridAdapter) adapter;
            Photo photo = photoList[currentPosition];
            photoGridAdapter.setSelectedPhoto(photo);
            photoGridAdapter.notifyDataSetChanged();
            // Matches by reference, not by imageId, then scrolls the strip to that thumbnail; if
            // no entry matches, the strip stays where it is.
            for (int i = 0; i < photoGridAdapter.getPhotos().size(); i++) {
                if (photoGridAdapter.getPhotos().get(i) == photo) {
                    linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), i);
                    break;
                }
            }
        }
    }

    // 发送选中的图片，未选中时发送当前图片
    private final View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.d("PreviewImageDetailsForSend", "MsgSender::send IMG");
            ArrayList<Photo> images = new ArrayList<Photo>();
            for (Photo photo : photoList) {
                if (photo.isChecked) {
                    images.add(photo);
                }
            }
            int imageNum = images.size();
            Photo[] photos;
            // Checked photos are sent as they are, each tagged with the current full-size flag.
            if (imageNum > 0) {
                photos = new Photo[imageNum];
                for (int i = 0; i < imageNum; i++) {
                    photos[i] = images.get(i);
                    photos[i].isFullImage = isFullImage;

                    // Camera shots are announced to the media scanner before sending; after
                    // sending, isSent keeps onDestroy from deleting them.
                    if (photos[i].fromCamera) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.parse("file://" + photos[i].path));
                        sendBroadcast(intent);
                    }
                }
            } else {
                // With nothing checked, the current photo is marked checked in the shared array,
                // and a copy of it is sent alone.
                photos = new Photo[1];
                photoList[currentPosition].isChecked = true;
                Photo photo = new Photo(photoList[currentPosition]);
                photo.isFullImage = isFullImage;

                if (photo.fromCamera) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.parse("file://" + photo.path));
                    sendBroadcast(intent);
                }

                photos[0] = photo;
            }

            // 对要发送的照片排序
            Arrays.sort(photos, new PhotoAdapter.PhotoOrderComparator());
            // Routing order: custom faces (type 2), web upload event (type 3), the web input
            // callback when the caller name matches, and otherwise a normal chat send.
            if (selectImageType == 2) {
                CustomFaceManager.getInstance().addPhotos(PreviewImageDetailsForSend.this, photos);
            } else if (selectImageType == 3) {
                HiApplication.getEventBus().post(new PicJsUploadEvent(photos));
            } else if (fromClassName.contains("HiWebInputView")) {
                List<String> paths = new ArrayList<String>();

                // 首项为空字符串
                paths.add("");

                // 将其他的一起加入进入
                for (Photo photo : photos) {
                    String path = photo.path;
                    LogUtil.d("HiWebInputView", "进入照片回调: " + path);
                    paths.add(path);
                }

                // 触发选择图片回调
                CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", paths);
            } else {
                ChatManager.getInstance().sendPhotos(photos);
            }

            // Posted through UIEvent with code 12344, the same code ActivityHandler handles by
            // unregistering, setting isSent and finishing.
            UIEvent.getInstance().sendObjectEvent(12344, true);
        }
    };

    private final View.OnClickListener imageEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Captured before the editor opens, so originalPath keeps the pre-edit path even after
            // the photo's path is replaced.
            final String originalPath = photoList[currentPosition].path;
            ToastUtil.openImageEditor(PreviewImageDetailsForSend.this, originalPath,
                    new EditCallback() {
                        @Override
                        public void onResult(Object path) {
                            saveEditedImage((String) path);
                        }

                        @SuppressWarnings("deprecation")
                        public void saveEditedImage(String path) {
                            // The photo is looked up from currentPosition when the editor returns,
                            // not when the button was clicked.
                            final Photo photo = photoList[currentPosition];
                            final PagerAdapter adapter = view_pager.getAdapter();
                            if (adapter != null) {
                                ((PreviewPagerAdapter) adapter).reset();
                            }
                            photo.originalPath = originalPath;
                            photo.path = path;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            String insertedUri = null;
                            try {
                                insertedUri = MediaStore.Images.Media.insertImage(
                                        getContentResolver(), path, "name", "desc");
                            } catch (FileNotFoundException e) {
                                // 插入失败时 insertedUri 保持为空
                            }
                            // If the MediaStore insert fails or returns nothing, the photo keeps
                            // its old imageId and the counts and grid are not refreshed.
                            if (!TextUtils.isEmpty(insertedUri)) {
                                long imageId = ContentUris.parseId(Uri.parse(insertedUri));
                                // A parsed id of -1 means the URI had no numeric id; only a real
                                // id replaces imageId, and the previous id is kept in oldImageId.
                                if (imageId != -1) {
                                    photo.oldImageId = photo.imageId;
                                    photo.imageId = imageId;
                                }
                                updateImageSelectedNum();
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    });
        }
    };

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    // 点击选中区域，切换当前图片的选中状态
    private final View.OnClickListener checkContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean isChecked = photoList[currentPosition].isChecked;

            // Limits apply only when checking, never when unchecking; for example, with maxCount 9
            // and 9 already checked, ticking a tenth shows the toast and changes nothing.
            if (!isChecked && selected_image_num >= maxCount) {
                ToastUtil.showFormattedToast(
                        R.string.photo_select_overnum_toast, maxCount);
                return;
            }

            // The existing custom-face count plus the current selection may not reach 400; for
            // example, 395 faces with 5 selected blocks another tick, whatever the image type.
            if (!isChecked
                    && curCustomFaceCount + selected_image_num >= 400
                    ) {
                ToastUtil.showToast(R.string.cface_max_add_limit);
                return;
            }
            photoList[currentPosition].isChecked = !isChecked;

            if (photoList[currentPosition].isChecked) {
                // A newly checked photo takes the next order number, the count plus one.
                photoList[currentPosition].selectedOrder = selected_image_num + 1;
            } else {
                // Unchecking closes the gap: with orders 1, 2, 3 and order 2 unchecked, the photo
                // at 3 becomes 2 and the unchecked one drops to 0.
                for (Photo photo : photoList) {
                    if (photo.selectedOrder > photoList[currentPosition].selectedOrder) {
                        photo.selectedOrder--;
                    }
                }

                photoList[currentPosition].selectedOrder = 0;
            }

            updateImageSelectedStatus();
            updateImageSelectedNum();
            updateImageSize();

            // Only album selection (type 0) records the per-photo full-size state in
            // ImageCacheManager.
            if (selectImageType == 0)
            {
                ImageCacheManager.getInstance().setFullImage(photoList[currentPosition], isFullImage);
            }
        }
    };

    // 底部原图选择按钮
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isFullImage = !isFullImage;
            // 所有图片设为原图
            if (isFullImage) {
                // Turning full-size on marks every photo in ImageCacheManager; turning it off
                // changes nothing there.
                for (Photo photo : photoList) {
                    ImageCacheManager.getInstance().setFullImage(photo, true);
                }
            }

            // Turning it on also ticks the current photo if there is room; for example, with 2
            // checked and maxCount 9, it becomes checked with order 3.
            if (isFullImage && !photoList[currentPosition].isChecked
                    && selected_image_num < maxCount) {
                photoList[currentPosition].isChecked = true;
                photoList[currentPosition].selectedOrder = selected_image_num + 1;

                updateImageSelectedStatus();
                updateImageSelectedNum();
            }

            updateImageOptionStatus(null);
            updateImageSize();
        }
    };

    /**
     * Tracks whether the bars are shown; it flips only when a fade ends, so a tap during the 300
     * ms fade still sees the old value.
     */
    boolean isNavibarVisiable = true;

    private void onTap() {
        // The strip is shown only when the bars are about to appear and the grid has items; in
        // every other case, including a fade-out, it is hidden.
        if (recyclerView.getAdapter().getItemCount() > 0 && !isNavibarVisiable) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        AlphaAnimation aa;
        if (isNavibarVisiable) {
            aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isNavibarVisiable = false;
                }
            });
        } else {
            aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isNavibarVisiable = true;
                }
            });
        }
        aa.setDuration(300);
        // Fill-after keeps each bar at its final alpha, so a faded-out bar stays invisible while
        // its visibility is unchanged.
        aa.setFillAfter(true);
        aa.setFillEnabled(true);
        // The same animation object drives both bars, so they fade together.
        navibar_layout_above.startAnimation(aa);
        navibar_layout_bottom.startAnimation(aa);
    }

    /**
     * Taps on the drawn photo and on the surrounding view both toggle the bars through onTap.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        onTap();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        onTap();
    }

}
