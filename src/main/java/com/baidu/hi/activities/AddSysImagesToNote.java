/*
 * Receives images shared from other apps and adds them to notes. onCreate finishes any earlier
 * instance still running and records this one in a static field, which onDestroy clears. initParam
 * checks the network and login state: with no network it finishes, and when login is needed it
 * forwards the same intent to Login; otherwise beginShare reads the intent. A single image or up
 * to 9 images become a Photo array for NotesLogic, while other content, a missing mimetype or more
 * than 9 items brings up an alert whose left button closes the screen.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.utils.ActivityUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;

/**
 * Add system images to notes
 */
@SuppressLint("GoogleAppIndexingApiWarning")
public class AddSysImagesToNote extends BaseActivity {

    private static final String HI_SHARE_ACTION = "com.baidu.hi.action.share";
    private static final String CALLING_PACKAGE_NAME = "callingPackageName";
    private static final String TAG = "AddSysImagesToNote";
    /**
     * Most recently created instance, set in onCreate and cleared in onDestroy only by that same
     * instance.
     */
    private static AddSysImagesToNote instance = null;
    private final Object mLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // An earlier share screen still open is closed when a new share arrives.
        synchronized (mLock) {
            if (instance != null) {
                if (!instance.isFinishing()) {
                    instance.finish();
                }
            }
            instance = this;
        }

        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_sys_img_note;
    }

    @Override
    protected void initView(Context context) {

    }

    @Override
    protected void initParam(Context context) {
        // Without a network it shows a toast and finishes before any share is handled.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.alert_network_error);
            finish();
        } else {
            // getCallingPackage is only set when the activity was started for a result; an
            // explicit callingPackageName extra overrides it, which lets the value survive the
            // trip through Login.
            String pkg = getCallingPackage();
            if (getIntent() != null && getIntent().hasExtra(CALLING_PACKAGE_NAME)) {
                pkg = getIntent().getStringExtra(CALLING_PACKAGE_NAME);
            }

            if (LoginLogic.getInstance().needLogin(false)) {
                // Reuses the incoming intent, with its action, type and streams, retargeted at
                // Login; requestCode 4571 and the caller package go along, and the read grant
                // keeps the shared content URIs readable by the receiving screen.
                Intent intent = getIntent();
                intent.setClass(this, Login.class);
                intent.putExtra("requestCode", 4571);
                intent.putExtra(CALLING_PACKAGE_NAME, pkg);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                finish();
            } else {
                beginShare();
            }
        }
    }

    @SuppressLint("NewApi")
    private void beginShare() {
        // Dispatches on the intent action; a null or unknown action does nothing here.
        Intent intent = getIntent();
        final String action = intent.getAction();
        final String mimeType = intent.getType();

        if (action != null) {
            switch (action) {
                case HI_SHARE_ACTION:
                    LogUtil.d(TAG, "beginShareToNote :: HI_SHARE_ACTION");
                    // Sharing through the app's own share action is not supported; the caller gets
                    // an error result.
                    setHiShareErrorCode();
                    break;
                case Intent.ACTION_SEND: {
                    LogUtil.d(TAG, "beginShareToNote :: ACTION_SEND");
                    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    // Only a stream with an image/ mimetype passes; otherwise the alert's left
                    // button finishes the screen and the right button does nothing more.
                    if (mimeType == null || stream == null || !mimeType.startsWith("image/")) {
                        DialogManager.getInstance().showAlertDialog(this, "",
                                this.getString(R.string.sys_img_add_to_notes_fail_only_img),
                                this.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                AddSysImagesToNote.this.finish();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        });
                    } else {
                        // The content URI is resolved to a file path and passed on as a
                        // one-element Photo array.
                        String path = FileUtil.getPathFromUri(this, stream);
                        Photo[] photos = null;
                        photos = new Photo[1];
                        photos[0] = new Photo(path);
                        NotesLogic.getInstance().addPhotos(this, photos);
                    }
                    break;
                }
                //多图逻辑
                case Intent.ACTION_SEND_MULTIPLE: {
                    LogUtil.d(TAG, "beginShareToNote :: ACTION_SEND_MULTIPLE");
                    ArrayList<Uri> streamList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    // The whole share is refused if the list is missing or any item is not an
                    // image, judged per item rather than by the intent mimetype.
                    if (streamList == null || checkIfMultiImageContainVideo(streamList)) {
                        DialogManager.getInstance().showAlertDialog(this, "",
                                this.getString(R.string.sys_img_add_to_notes_fail_only_img),
                                this.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                AddSysImagesToNote.this.finish();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        });
                    } else if (mimeType == null) {
                        DialogManager.getInstance().showAlertDialog(this, "",
                                this.getString(R.string.sys_img_add_to_notes_fail_only_img),
                                this.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                AddSysImagesToNote.this.finish();
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                return true;
                            }
                        });
                    } else {
                        // Example: 10 streams fail the count check, show the over-limit alert and
                        // add nothing; 9 streams become a 9-element Photo array in list order.
                        boolean isNumLess = checkMultiImageCount(streamList);
                        if (isNumLess) {
                            Photo[] photos;
                            photos = new Photo[streamList.size()];
                            for (int i = 0; i < streamList.size(); i++) {
                                String path = FileUtil.getPathFromUri(this, streamList.get(i));
                                photos[i] = new Photo(path);
                            }
                            NotesLogic.getInstance().addPhotos(this, photos);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replies with errorCode 481 and its ShareMessage text under result code 1, then finishes.
     */
    private void setHiShareErrorCode() {
        ToastUtil.showToast(R.string.sys_img_add_to_note_not_supported);
        Intent intent = new Intent();
        intent.putExtra("errorCode", 481);
        intent.putExtra("errorMsg", ShareMessage.getErrorMessage(481));
        setResult(1, intent);
        finish();
    }

    /**
     * 检查图片是否在9张以下，包括9张
     */

    private boolean checkMultiImageCount(ArrayList<Uri> streamList) {

        // Returns true for up to 9 items and for a null list; above 9 it shows the alert with the
        // limit 9 filled into the message and returns false.
        if (streamList != null && streamList.size() > 9) {
            DialogManager.getInstance().showAlertDialog(this, "",
                    this.getString(R.string.sys_img_add_to_note_overnum_toast,
                            9), this.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    AddSysImagesToNote.this.finish();
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    return true;
                }
            });
            return false;

        } else {

            return true;
        }
    }

    /**
     * 检查多图中是否有视频
     */
    private boolean checkIfMultiImageContainVideo(ArrayList<Uri> streamList) {

        //檢查其中一張照片是否是視頻 true：包含視頻
        for (Uri uri : streamList) {
            // 兼容相册不能返回文件路径的情况
            String path = FileUtil.getFilePath(uri);
            // When getFilePath yields no path, the URI is resolved through getPathFromUri and then
            // getRealPath. Either way the loop returns true at the first item whose media type
            // from ActivityUtils is not 1, and false only when every item is 1 or the list is
            // empty.
            if (StringUtils2.isNull(path)) {
                path = FileUtil.getPathFromUri(this, uri);
                path = FileUtil.getRealPath(path);
                if (ActivityUtils.getMediaType(path) != 1) {
                    return true;
                }
            } else {
                if (ActivityUtils.getMediaType(path) != 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {

    }

    @Override
    protected void checkFling(int direction) {

    }

    @Override
    protected void onStop() {
        // Sets result code 0 with no data each time the screen stops.
        setResult(0, null);
        super.onStop();
        LogUtil.d(TAG, "onStop ");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy ");
        synchronized (mLock) {
            // Clears the static field only while it still points at this instance, so a newer
            // instance that already replaced it stays recorded.
            if (instance == this) {
                instance = null;
            }
        }
        super.onDestroy();
    }
}
