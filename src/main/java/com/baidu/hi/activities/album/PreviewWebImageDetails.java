/*
 * Shows web images in the inherited ViewPager through a UrlPagerAdapter built from url and
 * thumbnail arrays read from the intent, tracking the selected page in currentPosition. A long
 * press, the bottom option button or the menu key opens a list dialog for the current image; just
 * before it, a QrScanThread scans the resolved local file. The items forward the image as a chat
 * message after compressing it, open it, share it, add it as a custom face through
 * createImageFileToCustomFaceAsync, or pass the QR scan text to QrCodeHandler. Items 0 to 3 act
 * only when the url resolves to an existing local file.
 */
package com.baidu.hi.activities.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.QrCodeHandler;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressResult;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.ImageTypeUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.QrScanThread;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 网页图片预览页面
 */
@SuppressLint("InflateParams")
public class PreviewWebImageDetails extends BasePreviewImageDetails implements ViewPager.OnPageChangeListener, View.OnLongClickListener {
    private static final String TAG = "PreviewWebImageDetails";
    public static final String KEY_IMAGE_URL = "key_image_url";
    public static final String KEY_IMAGE_THUMBS = "key_image_thumbs";
    public static final String START_ACTIVITY_FROM_WEB = "start_activity_from_webview";//webView
    /**
     * Set only when the intent has extras; without them this stays null.
     */
    String[] imageUrls;
    String[] thumbs;
    /**
     * Index into imageUrls, taken from the key_image_position extra and then updated by
     * onPageSelected.
     */
    int currentPosition = 0;

    @Override
    protected void initParam(final Context mContext) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentPosition = bundle.getInt("key_image_position", 0);
            imageUrls = bundle.getStringArray(KEY_IMAGE_URL);
            thumbs = bundle.getStringArray(KEY_IMAGE_THUMBS);
        }
        // Runs before refreshPhotoAdapter, which reads the inherited textView and viewPager.
        super.initParam(mContext);
        refreshPhotoAdapter();
    }

    private void refreshPhotoAdapter() {
        UrlPagerAdapter photoPagerAdapter = new UrlPagerAdapter(imageUrls, thumbs);
        photoPagerAdapter.setTextView(textView);
        photoPagerAdapter.setLongClickListener(this);
        photoPagerAdapter.setPhotoTapListener(this);
        photoPagerAdapter.setViewTapListener(this);
        viewPager.setAdapter(photoPagerAdapter);
        // The page listener is attached after setCurrentItem, so the initial page does not pass
        // through onPageSelected; currentPosition already holds it from the extras.
        viewPager.setCurrentItem(currentPosition);
        // Removing before adding keeps a single registration if this method runs again.
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        LogUtil.d(TAG, "PreviewWebImageDebug::refreshPhotoAdapter: " + currentPosition);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int selectPosition) {
        currentPosition = selectPosition;
    }

    @Override
    public boolean onLongClick(View v) {
        showMenu();
        // Returns false, leaving the long press unconsumed by this listener.
        return false;
    }

    @Override
    protected void initListener(final Context mContext) {
        bottomOptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyUp;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            keyUp = true;
        } else {
            keyUp = super.onKeyUp(keyCode, event);
        }
        return keyUp;
    }

    void showMenu() {
        LogUtil.i(TAG, "showMenu");
        // Returns early while a dialog is showing, so repeated long presses or key presses do not
        // stack dialogs.
        if (customDialog != null && customDialog.dialog.isShowing()) {
            return;
        }

        // No menu when the current index is past the end of imageUrls or its url is empty.
        if (currentPosition >= imageUrls.length || TextUtils.isEmpty(imageUrls[currentPosition])) {
            return;
        }
        final String imagePath = getImagePath();
        // An empty path means the url did not resolve to an existing local file, and then neither
        // the scan nor the menu happens.
        if (!TextUtils.isEmpty(imagePath)) {
            // A QR scan of the local file starts each time the menu opens, reporting to
            // qRScanHandler; item 4 later reads qrResult.
            qrScanThread = new QrScanThread(qRScanHandler, imagePath);
            qrScanThread.start();
            final BitmapUtils.CropResultListener cropListener = new BitmapUtils.CropResultListener() {
                @Override
                public void onResult(int state, ImageCompressResult result) {
                    // Only state 1 is handled; any other state from compressImage is ignored.
                    switch (state) {
                        case 1:
                            // Requires a bitmap and a valid md5; the bitmap is recycled at once
                            // because the message carries only the md5 and size fields.
                            if (result != null && result.bitmap != null && StringUtils2.isMd5Valid(result.md5)) {
                                result.bitmap.recycle();
                                ChatInformation sendObj = new ChatInformation();
                                // Builds a message of display type 3 whose thumbnail url is the
                                // compressed md5; for a full image the large md5 and size go into
                                // the local path and receive time fields.
                                sendObj.setDisplayMsgType(3);
                                sendObj.setThumbnailUrl(result.md5);
                                if (result.isFullImage) {
                                    sendObj.setLocalPath(result.xlargeMd5);
                                    sendObj.setReceiveTime(result.xlargeSize);
                                }
                                List<ChatInformation> infoList = new ArrayList<ChatInformation>();
                                infoList.add(sendObj);
                                ChatManager.getInstance().forwardMessages(PreviewWebImageDetails.this, infoList, false, true, true);
                            }
                            break;
                    }
                }
            };
            String dialogTitle = getString(R.string.chat_image_menu_title);
            // The order of this string array fixes the switch below: positions 0 to 4 select its
            // branches.
            String[] retArray = getResources().getStringArray(R.array.chat_preview_image_menu_items_cface);
            customDialog = DialogManager.getInstance().showListDialog(this, dialogTitle, retArray,
                    true, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                            switch (position) {
                                case 0:
                                    // Item 0 detects the type and compresses on TaskExecutor; the
                                    // result reaches cropListener, which forwards it as a message.
                                    final String url = imageUrls[currentPosition];
                                    final File rs = ImageLoader.getInstance().resolveLocalFile(PreviewWebImageDetails.this, url);
                                    if (rs != null && rs.exists()) {
                                        TaskExecutor.getInstance().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                String imageType = ImageTypeUtil.getImageType(rs);
                                                // An undetected type becomes an empty string, so the
                                                // comparison below falls to .png.
                                                if (imageType == null) {
                                                    imageType = "";
                                                }
                                                // The output path is the source path from
                                                // getPathWithoutExtension plus .gif for gif files
                                                // and .png for every other type.
                                                String ext = "gif".equalsIgnoreCase(imageType) ? FileUtil
                                                        .getPathWithoutExtension(rs
                                                                .getAbsolutePath())
                                                        + ".gif"
                                                        : FileUtil
                                                        .getPathWithoutExtension(rs
                                                                .getAbsolutePath())
                                                        + ".png";
                                                BitmapUtils.compressImage(true, rs.length(), false, rs.getAbsolutePath(), ext, cropListener);
                                            }
                                        });
                                    }
                                    break;
                                case 1:
                                    // Items 1 to 3 each resolve the url again and act only when
                                    // the file exists.
                                    File file = ImageLoader.getInstance().resolveLocalFile(PreviewWebImageDetails.this, imageUrls[currentPosition]);
                                    if (file != null && file.exists()) {
                                        ActivityLauncher.openFile(file.getAbsolutePath());
                                    }
                                    break;
                                case 2:
                                    File imgFile = ImageLoader.getInstance().resolveLocalFile(PreviewWebImageDetails.this, imageUrls[currentPosition]);
                                    if (imgFile != null && imgFile.exists()) {
                                        ToastUtil.shareFile(PreviewWebImageDetails.this, imgFile.getAbsolutePath(), null, 1);
                                    }
                                    break;
                                case 3:
                                    File cface = ImageLoader.getInstance().resolveLocalFile(PreviewWebImageDetails.this, imageUrls[currentPosition]);
                                    if (cface != null && cface.exists()) {
                                        String path = cface.getAbsolutePath();
                                        createImageFileToCustomFaceAsync(PreviewWebImageDetails.this, path);
                                    }
                                    break;
                                case 4:
                                    // Item 4 needs no local file; it uses the text of qrResult
                                    // from the scan started when the menu opened.
                                    BeepOrigin.getInstance().markFromQrSources();
                                    QrCodeHandler.getInstance()
                                            .handleQrResult(PreviewWebImageDetails.this, qrResult.getText());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Checks that the file exists, then adds it as a custom face with its byte length; success and
     * each failure are reported by a toast, with the given context supplying the failure strings.
     */
    public static void createImageFileToCustomFaceAsync(final Context context, final String imagePath) {
        final File file = new File(imagePath);
        if (!file.exists()) {
            LogUtil.e(TAG, "CFACE::add custom from WEB fail because file is not exists.");
            return;
        }

        CustomFaceManager.getInstance().addCustomFace(imagePath, file.length(), new CustomFaceManager.CfaceAddCallback() {
            @Override
            public void onSuccess() {
                ToastUtil.showToast(R.string.cface_add_loading_suc);
            }

            @Override
            public void onFailure(int errorCode) {
                LogUtil.e(TAG, "CFACE::add custom from WEB fail beacuse errorCode: " + errorCode);
                // Codes 200, 201 and 707 pick the cface_add_duplicate, cface_max_add_limit and
                // alert_network_error strings; any other code shows cface_add_loading_fail.
                if (errorCode == 200) {
                    ToastUtil.showToast(context.getString(R.string.cface_add_duplicate));
                } else if (errorCode == 201) {
                    ToastUtil.showToast(context.getString(R.string.cface_max_add_limit));
                } else if (errorCode == 707) {
                    ToastUtil.showToast(context.getString(R.string.alert_network_error));
                } else {
                    ToastUtil.showToast(context.getString(R.string.cface_add_loading_fail));
                }
            }
        });
    }

    /**
     * Resolves the current url through ImageLoader, returning the absolute path or an empty string
     * when the file is missing, which showMenu treats as no image.
     */
    private String getImagePath() {
        String url = imageUrls[currentPosition];
        File file = ImageLoader.getInstance().resolveLocalFile(this, url);
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return "";
        }
    }
}
