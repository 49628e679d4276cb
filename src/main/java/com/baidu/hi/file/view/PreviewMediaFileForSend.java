/*
 * Full-screen pager over photos from a picked file list, where the user can tick or untick each
 * photo and send the current selection. The photo array is fetched from PhotoCache by an id in the
 * launching intent and handed to the pager adapter. Ticks go through the static activityHandle
 * first, and are then mirrored into each Photo's isChecked flag and the shared
 * FileSelectionManager. After each change the checkbox, send button and total-size label are
 * refreshed. Sending checks connectivity, then routes the selected paths to a web-app callback, an
 * input-bar callback or a chat upload, and clears the selection.
 */
package com.baidu.hi.file.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.activities.album.MultiTouchViewPager;
import com.baidu.hi.activities.album.PhotoCache;
import com.baidu.hi.activities.album.PreviewWebPagerAdapter;
import com.baidu.hi.eapp.event.CallJsFunctionEvent;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.file.selection.FileSelectionManager;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;

@SuppressLint("InflateParams")
public class PreviewMediaFileForSend extends BaseActivity implements ViewPager.OnPageChangeListener, OnPhotoTapListener, OnViewTapListener {
    /**
     * Only read back in goBack, where it carries the photo array (with updated isChecked flags)
     * back to the caller; the array itself arrives through PhotoCache, not this key.
     */
    private static final String KEY_IMAGES_ARRAY = "key_images_array";
    /**
     * Starting page index read from the extras; defaults to 0.
     */
    private static final String KEY_IMAGE_POSITION = "key_image_position";
    private static final String KEY_IMAGES_ISFULLIMAGE = "key_images_isfullimage";

    private MultiTouchViewPager viewPager;

    private TextView titleText;
    private TextView selectedFileSize;

    private Button backBtn;
    private LinearLayout imageCheckedContainer;
    private CheckBox imageChecked;
    private Button bottomSendBtn;
    private RelativeLayout navibarLayoutAbove;
    private RelativeLayout navibarLayoutBottom;

    /**
     * Index into photoList of the page on screen; set at start-up and by onPageSelected, and used
     * by the checkbox handlers to find the current Photo.
     */
    int currentPosition = 0;
    /**
     * Shared with the pager adapter; its isChecked flags are changed in place by the check handler
     * and returned to the caller by goBack.
     */
    Photo[] photoList;
    int selectedImageNum;

    /**
     * Read from the extras and passed back in goBack unchanged; nothing here toggles it.
     */
    boolean isFullImage = false;

    /**
     * isWebApp is tested before isInputBar in sendFile, so if both extras are true the web-app
     * route wins.
     */
    boolean isWebApp = false;
    boolean isInputBar = false;
    long mChatImid;
    int mChatType;
    /**
     * Static and set from outside; while it is null, checkbox taps do nothing and the size label
     * is never filled in.
     */
    public static FileActivityHandle activityHandle;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The custom navigation bar and color are applied before super.onPostCreate runs.
        setCustomizeNaviBar(R.id.navibar_layout_above);
        setCustomizeColor(0, true);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.preview_media_file_send;
    }

    @Override
    protected void initView(Context context) {
        backBtn = (Button) findViewById(R.id.back_btn);
        imageChecked = (CheckBox) findViewById(R.id.image_checked);
        imageCheckedContainer = (LinearLayout) findViewById(R.id.image_checked_container);
        bottomSendBtn = (Button) findViewById(R.id.bottom_send_btn);
        titleText = (TextView) findViewById(R.id.title_text);
        viewPager = (MultiTouchViewPager) findViewById(R.id.view_pager);
        navibarLayoutAbove = (RelativeLayout) findViewById(R.id.navibar_layout_above);
        navibarLayoutBottom = (RelativeLayout) findViewById(R.id.navibar_layout_bottom);
        selectedFileSize = (TextView) findViewById(R.id.selected_size);
    }

    @Override
    protected void initParam(Context context) {

        Intent intent = getIntent();
        isWebApp = intent.getBooleanExtra("isWebApp", false);
        isInputBar = intent.getBooleanExtra("isInputBar", false);
        // Without these extras, the chat route sends with id 0 and type 0.
        mChatImid = intent.getLongExtra("com.baidu.hi.file.view.FileFolder.chatImid", 0l);
        mChatType = intent.getIntExtra("com.baidu.hi.file.view.FileFolder.chatType", 0);

        Bundle args = intent.getExtras();
        if (args == null) {
            // Nothing is shown when the intent has no extras.
            finish();
        } else {

            currentPosition = args.getInt(KEY_IMAGE_POSITION, 0);

            // The array is fetched by numeric id from PhotoCache, so the launcher must have stored
            // it there under "key_images_array_id".
            photoList = PhotoCache.takePhotos(args.getInt("key_images_array_id", 0));

            isFullImage = args.getBoolean(KEY_IMAGES_ISFULLIMAGE, false);

            // A missing or empty array also closes the screen, which keeps
            // photoList[currentPosition] indexing meaningful later.
            if (photoList == null || photoList.length == 0) {
                finish();
            } else {
                PreviewWebPagerAdapter adapter = new PreviewWebPagerAdapter(photoList);
                adapter.setTextView(titleText);
                adapter.setOnPhotoTapListener(this);
                adapter.setOnViewTapListener(this);
                viewPager.setAdapter(adapter);
                // The page is set before the status refresh, so the checkbox reflects the photo at
                // the starting index.
                viewPager.setCurrentItem(currentPosition);
                updateImageSelectedNum();
                updateImageSelectedStatus();

                updateImageSize();
            }
        }
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        //注册页面切换事件监听器
        viewPager.removeOnPageChangeListener(this);
        // Removing first means a repeated initListener call leaves one registration, not two
        // page-change callbacks.
        viewPager.addOnPageChangeListener(this);

        //注册控件点击事件监听器
        backBtn.setOnClickListener(backListener);
        bottomSendBtn.setOnClickListener(sendListener);
        imageCheckedContainer.setOnClickListener(checkContainerClickListener);
    }

    @Override
    protected void checkFling(int direction) {
    }

    private final View.OnClickListener sendListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            List<String> paths = FileSelectionManager.getInstance().getSelectedPaths();
            // An empty selection makes the tap a no-op; updateImageSelectedNum also disables the
            // button when the count is 0.
            if (paths == null || paths.size() == 0) {
                return;
            }
            sendFile(paths);
        }
    };

    private final View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    void updateImageSize() {
        // The label reads the manager's total byte size through the Android short formatter, but
        // only when activityHandle exists.
        if (activityHandle != null) {
            selectedFileSize.setText(
                    String.format(getString(R.string.file_send_choose_size_txt),
                            Formatter.formatShortFileSize(this,
                                    FileSelectionManager.getInstance().getSelectedTotalSize())));
        }
    }

    /**
     * 更新框选\取消选择 按钮状态
     */
    void updateImageSelectedStatus() {
        // Guards against an index past the end; with 5 photos, a position of 5 leaves the checkbox
        // as it was.
        if (currentPosition < photoList.length) {
            if (FileSelectionManager.getInstance().isSelected(photoList[currentPosition].path)) {
                imageChecked.setChecked(true);
            } else {
                imageChecked.setChecked(false);
            }
        }
    }

    void updateImageSelectedNum() {
        selectedImageNum = FileSelectionManager.getInstance().getSelectedCount();
        // With 3 photos selected, the button is enabled and its text is formatted from
        // folder_photos_send with 3. With 0 it falls back to the plain send label and is disabled.
        if (selectedImageNum > 0) {
            bottomSendBtn.setEnabled(true);
            bottomSendBtn.setText(getString(R.string.folder_photos_send, selectedImageNum));
        } else {
            bottomSendBtn.setEnabled(false);
            bottomSendBtn.setText(getString(R.string.button_send));
        }
    }

    void goBack() {
        // The result is always RESULT_OK, also for the hardware back key, so the caller receives
        // the edited array however the screen is left.
        Intent data = new Intent();
        data.putExtra(KEY_IMAGES_ARRAY, photoList);
        data.putExtra(KEY_IMAGES_ISFULLIMAGE, isFullImage);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private final View.OnClickListener checkContainerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (activityHandle == null) {
                return;
            }
            // A photo counts as selected if either its own flag or the handle says so. Local state
            // changes only when the handle returns the expected code, so a refused add or remove
            // leaves the flag and the manager untouched.
            if (photoList[currentPosition].isChecked || activityHandle.isFileElementSelected(photoList[currentPosition].path)) {
                // 31 表示移除成功
                if (activityHandle.removeFileElement(photoList[currentPosition].path) == 31) {
                    photoList[currentPosition].isChecked = false;
                    FileSelectionManager.getInstance().removePhoto(photoList[currentPosition]);
                    // Event 16389 is posted only after a confirmed add or remove.
                    UIEvent.getInstance().sendObjectEvent(16389, true);
                }
            } else {
                // 21 表示添加成功
                if (activityHandle.addFileElement(photoList[currentPosition].path) == 21) {
                    photoList[currentPosition].isChecked = true;
                    FileSelectionManager.getInstance().addPhoto(photoList[currentPosition]);
                    UIEvent.getInstance().sendObjectEvent(16389, true);
                }
            }
            // The views are refreshed after every tap, even when the handle refused the change.
            updateImageSelectedStatus();
            updateImageSelectedNum();
            updateImageSize();
        }
    };

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        // Only the checkbox depends on the page; the count and size are global, so they are not
        // refreshed here.
        updateImageSelectedStatus();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        onTap();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        onTap();
    }

    /**
     * Flipped only in onAnimationEnd, so a second tap within the 300 ms fade starts the same
     * direction again instead of reversing.
     */
    boolean isNavibarVisiable = true;

    private void onTap() {
        if (isNavibarVisiable) {
            // With fillAfter the bars stay fully transparent after the fade, but their visibility
            // property is not changed.
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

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
            // One animation object drives both bars, so they fade together.
            navibarLayoutAbove.startAnimation(animation);
            navibarLayoutBottom.startAnimation(animation);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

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
            navibarLayoutAbove.startAnimation(animation);
            navibarLayoutBottom.startAnimation(animation);
        }
    }

    void sendFile(final List<String> path) {
        // Connected on Wi-Fi sends at once. Connected on another network asks for confirmation
        // first. With no connection, only an alert is shown.
        if (BOSNetworkTypeUtil.isNetworkConnected(this)) {
            if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI == BOSNetworkTypeUtil.getNetworkType(this)) {
                if (isWebApp) {
                    // The web app receives the same path list that the send button read from the
                    // manager.
                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", path);
                    FileSelectionManager.getInstance().clear();
                    finish();
                } else if (isInputBar){
                    List<String> params = new ArrayList<String>();
                    // The input-bar callback gets an empty string as its first element, followed
                    // by the selected paths read again from the manager.
                    params.add("");
                    params.addAll(FileSelectionManager.getInstance().getSelectedPaths());
                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", params);
                    FileSelectionManager.getInstance().clear();
                    finish();
                } else {
                    // Chat sends use the id and type from the launching intent, then clear the
                    // selection and post event 16388 before closing.
                    ChatManager.getInstance().sendFiles(path, mChatImid, mChatType);
                    FileSelectionManager.getInstance().clear();
                    UIEvent.getInstance().sendObjectEvent(16388, true);
                    this.finish();
                }
            } else {
                // The right button runs the same three routes as the Wi-Fi case. The left (cancel)
                // button sends nothing and leaves the selection intact.
                DialogManager.getInstance().showConfirmDialog(this,
                        getString(R.string.fshare_title_toast),
                        getString(R.string.fshare_networktoast_upload),
                        getString(R.string.fshare_button_cancel),
                        getString(R.string.fshare_button_send),
                        new DialogManager.DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                if (isWebApp) {
                                    CallJsFunctionEvent.callFunction("LISTENR_FILE_CHOOSER", path);
                                    FileSelectionManager.getInstance().clear();
                                    finish();
                                } else if (isInputBar){
                                    List<String> params = new ArrayList<String>();
                                    params.add("");
                                    params.addAll(FileSelectionManager.getInstance().getSelectedPaths());
                                    CallJsFunctionEvent.callFunction("LISTENER_INPUT_METHOD", params);
                                    FileSelectionManager.getInstance().clear();
                                    finish();
                                } else {
                                    ChatManager.getInstance().sendFiles(path, mChatImid, mChatType);
                                    FileSelectionManager.getInstance().clear();
                                    UIEvent.getInstance().sendObjectEvent(16388, true);
                                    finish();
                                }
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
            }
        } else {
            // Both buttons of the no-network alert only dismiss it; the selection and the screen
            // stay as they were.
            DialogManager.getInstance().showAlertDialog(this,
                    getString(R.string.fshare_title_network_toast),
                    getString(R.string.fshare_no_network_toast),
                    getString(R.string.fshare_no_network_button),
                    new DialogManager.DialogCallback() {

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
        }
    }

}
