/*
 * Lets the user take or pick a photo, crop it, preview it full screen and upload it as a new
 * avatar, for either the current account or a group. The extra read into intentType chooses camera
 * or picker, and the separate type extra chooses what a successful upload updates. Results return
 * through onActivityResult: a taken photo is compressed and sent to cropping, a picked URI is sent
 * to cropping, and a cropped image is compressed, previewed and uploaded. UI changes go through
 * avatarChangeHandler messages, and AvatarUploadListener closes the screen when the upload ends.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.listener.ImageListener;
import com.baidu.hi.logic.AvatarManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressResult;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.SdCardUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.mail.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;

public class SelfAvatarChange extends BaseActivity{

    public static final String TAG = "SelfAvatarChange";

    private SimpleDraweeView mAvatar;
    private View mMenu;
    private TextView mCancelBtn;
    private TextView mReshootBtn;
    private TextView mConfirmBtn;

    private AlertDialog mAlertDialog = null;
    /**
     * Name of the image file under Constant.AVATAR_PATH; getPhoto sets it, handleActivityResult
     * overwrites it from a stored file, and the buttons, cropping and upload all build their paths
     * from it.
     */
    String fileName;
    /**
     * Set first thing in onDestroy so that the handler ignores any message that still arrives.
     */
    boolean destroyed = false;
    /**
     * Set when the progress dialog is cancelled, so a later upload result is ignored instead of
     * updating an avatar.
     */
    boolean uploadCancelled = false;

    private static final int AVATAR_TYPE_ME = 1;
    private static final int AVATAR_TYPE_GROUP = 3;
    /**
     * Read from the extra named SelfAvatarChange, default 1: 1 takes a photo, 2 picks one, and any
     * other value finishes the screen.
     */
    private int intentType;
    /**
     * Read from the type extra, default 0; only 1 (own avatar) and 3 (group) make a successful
     * upload update anything.
     */
    int type;
    /**
     * Group id used when type is 3; the group head is only updated when it is above 0.
     */
    long imid;

    private static final int ENABLE_AVATAR = 1;
    private static final int ENABLE_MENU = 2;
    private static final int UPLOAD_AVATAR = 3;
    
    @SuppressLint("HandlerLeak")
    final Handler avatarChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message posted after onDestroy cleared the queue, for example by a late
            // compression callback, is dropped here.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case ENABLE_AVATAR:
                    // arg1 of 1 shows the image named in obj; 0 clears the preview.
                    enableAvatarImage(msg.arg1 == 1, (String) msg.obj);
                    break;
                case ENABLE_MENU:
                    enableMenu(msg.arg1 == 1);
                    break;
                case UPLOAD_AVATAR:
                    uploadAvatar((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.self_avatar_change;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
    }

    @Override
    protected void initView(Context context) {
        mAvatar = (SimpleDraweeView)findViewById(R.id.change_avatar_image);
        mMenu = findViewById(R.id.change_avatar_menu);
        mCancelBtn = (TextView) findViewById(R.id.change_avatar_cancel);
        mReshootBtn = (TextView) findViewById(R.id.change_avatar_camera);
        mConfirmBtn = (TextView) findViewById(R.id.change_avatar_confirm);
    }

    @Override
    protected void initParam(Context context) {
        intentType = getIntent().getIntExtra("SelfAvatarChange", AVATAR_TYPE_ME);
        type=getIntent().getIntExtra("type", 0);
        imid=getIntent().getLongExtra("imid", 0);
        // Only the label differs between the two modes; an unknown mode closes the screen.
        switch (intentType) {
            case AVATAR_TYPE_ME:
                mReshootBtn.setText(R.string.button_reshoot);
                break;
            case 2:
                mReshootBtn.setText(R.string.button_reselect);
                break;
            default:
            	finish();
                break;
        }
        // Clears the preview before the first capture: arg1 0 makes enableAvatarImage load an
        // empty url. Removing a queued clear first keeps only one in the queue.
        avatarChangeHandler.removeMessages(ENABLE_AVATAR);
        avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_AVATAR, 0, 0, null));
        // Capture starts at once, so the screen opens straight into the camera or picker.
        getPhoto();
    }

    void enableMenu(boolean enable) {
        // The buttons stop taking clicks when hidden as well as becoming invisible.
        mCancelBtn.setClickable(enable);
        mReshootBtn.setClickable(enable);
        mConfirmBtn.setClickable(enable);
        if (enable) {
            mMenu.setVisibility(View.VISIBLE);
        } else {
            mMenu.setVisibility(View.GONE);
        }
    }

    void enableAvatarImage(boolean isEnable, String url) {
            // The preview is sized to the full screen in pixels, and the same size is passed as
            // the decode resize target.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            mAvatar.setLayoutParams(params);
            ResizeOptions size = new ResizeOptions(width,height);
        // A disabled preview passes an empty url; the load always uses the current account's imid,
        // even when a group head is being set.
        ImageLoader.getInstance().loadFriendAvatarWithSize(isEnable ? url : "", AccountManager.getInstance().getCurrentImid(), size, mAvatar);
    }

    @Override
    protected Handler initHandler() {
        // Returns no handler; this screen's messages go through avatarChangeHandler instead.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling deletes the captured file before closing; a failed delete is only
                // logged.
                File file = new File(Constant.AVATAR_PATH + fileName);
                if(!file.delete()) {
                    LogUtils.e(TAG, "delete failed:" + fileName);
                };
                finish();
            }
        });
        mReshootBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-shooting deletes the current file, then getPhoto picks a new file name and
                // opens capture again.
                File file = new File(Constant.AVATAR_PATH + fileName);
                if(!file.delete()) {
                    LogUtils.e(TAG, "delete failed:" + fileName);
                };
                getPhoto();
            }
        });
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends the current file to cropping; with no file name the click does
                // nothing.
                if (fileName != null) {
                    ActivityLauncher.cropImage(Constant.AVATAR_PATH + fileName, fileName, SelfAvatarChange.this);
                }
            }
        });
    }

    void getPhoto() {
        // The menu is hidden while capture runs; only a pending hide is dropped first.
        avatarChangeHandler.removeMessages(ENABLE_MENU);
        avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_MENU, 0, 0));

        // A new name is taken for every capture, so each round writes its own file.
        fileName = ActivityLauncher.getFileName();
        switch (intentType) {
            case AVATAR_TYPE_ME:
                ActivityLauncher.takePhoto(this, fileName, 1);
                break;
            case 2:
                ActivityLauncher.pickPhoto(this);
                break;
            default:
            	finish();
                break;
        }
    }

    @Override
    protected void checkFling(int direction) {
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result, from the camera, the picker or the crop, ends the screen.
        if (resultCode == RESULT_CANCELED) {
            finish();
        } else {
            // Without a mounted SD card the result is not handled and the screen stays open with
            // only a toast.
            if (!SdCardUtil.isSdCardMounted()) {
                ToastUtil.showToast(R.string.chat_SD_none);
            } else {
                handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the queue is cleared so no message handled after this point
        // touches the views; the progress dialog is dismissed before the window goes away.
        destroyed = true;
        avatarChangeHandler.removeCallbacksAndMessages(null);
        cancelUploadingAlert();
        super.onDestroy();
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The file name is read back from a stored file rather than taken from the field, so it
        // holds whatever name was last written there.
        fileName = FileUtil.readFileContent("imageFileName.txt", HiApplication.context);
        LogUtil.i(TAG, "requestCode:" + requestCode + ":resultCode:" + resultCode + ":data:" + data+ ":fileName:" + fileName);
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    BitmapUtils.compressPhoto(true, fileName, new BitmapUtils.CropResultListener() {
                        @Override
                        public void onResult(int errCode, ImageCompressResult imageInfo) {
                            // Only errCode 1 moves on to cropping; any other code leaves the
                            // screen open with nothing done.
                            if (errCode == 1) {
                                startPhotoZoom();
                            }
                        }
                    });
                }
                break;
            // The cropped image is compressed, then the preview, menu hide and upload are posted
            // in that order, so the upload starts after the preview is set.
            case 4:
                if (resultCode != RESULT_CANCELED) {
                    BitmapUtils.compressCroppedPhoto(true, fileName, new BitmapUtils.CropResultListener() {
                        @Override
                        public void onResult(int errCode, ImageCompressResult imageInfo) {
                            if (errCode == 1) {
                                avatarChangeHandler.removeMessages(ENABLE_AVATAR);
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_AVATAR, 1, 0, fileName));
                                avatarChangeHandler.removeMessages(ENABLE_MENU);
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(ENABLE_MENU, 0, 0));
                                // Unlike the other two, the upload message is not deduplicated, so
                                // each successful compression posts its own upload.
                                avatarChangeHandler.sendMessage(avatarChangeHandler.obtainMessage(UPLOAD_AVATAR, 0, 0, fileName));
                            }
                        }
                    });
                }
                break;
            case 3:
                if (resultCode != RESULT_CANCELED) {
                    // A picked image arrives as a content URI in data; without one nothing happens
                    // and the screen stays open.
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            startPhotoZoom2(uri);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    void uploadAvatar(String fileName) {
        // With no network the screen closes with a toast and the image is not uploaded.
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(R.string.chat_net_null);
            LogUtil.d(TAG,"updateUserInfo 无网络");
            finish();
        } else {
            showUploadingAlert();
            LogUtil.d(TAG,"fileName:"+fileName);
            if (fileName != null) {
                ChatInformation chat = new ChatInformation();
                // The upload starts with sentStatus 2; onMessageStatus closes the screen once a
                // status of 1 is reported.
                chat.sentStatus = 2;
                ImageCacheManager.getInstance().uploadImage(Constant.AVATAR_PATH + fileName, chat, new AvatarUploadListener());
            }
        }
    }

    private void showUploadingAlert() {
        // Any earlier dialog is dismissed first so only one is shown.
        cancelUploadingAlert();
        mAlertDialog = ProgressDialog.show(this, null, getString(R.string.uploading));
        // Back cancels the upload, but a touch outside the dialog does not.
        mAlertDialog.setCancelable(true);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Marking the upload cancelled makes AvatarUploadListener ignore its later result;
                // the screen closes and reports failure.
                uploadCancelled = true;
                finish();
                ToastUtil.showToast(R.string.user_head_upload_failed);
            }
        });
    }

    void cancelUploadingAlert() {
        // The field is cleared only when the dialog was showing; a dialog already dismissed keeps
        // its reference.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * Crops the file on disk; the crop result comes back as the fourth request code and writes to
     * the same file name.
     */
    void startPhotoZoom() {
        if (fileName != null) {
            ActivityLauncher.cropImage(Constant.AVATAR_PATH + fileName, fileName, this);
        }
    }

    /**
     * Crops from the picked URI, writing the result under fileName.
     */
    private void startPhotoZoom2(Uri uri) {
        if (fileName != null && uri != null) {
            ActivityLauncher.cropImage(uri, fileName, this);
        }
    }

    public class AvatarUploadListener implements ImageListener {
        /**
         * Every non-cancelled result dismisses the dialog and closes the screen, whether the
         * upload succeeded or not.
         */
        public void onUploadResult(int result, String md5, String localPath, String thumbUrl) {
            // Once the user cancelled, the result is dropped so no profile or group head changes.
            if (uploadCancelled) {
                return;
            }
            // Only result 1 counts as success; any other value sends UI event 33 instead.
            if(result == 1) {
                switch (type) {
                case AVATAR_TYPE_ME:
                    UserInfo2 info2 = new UserInfo2();
                    // With md5 "ab" and thumbUrl "t", md5Head becomes "ab.t" and headMd5 "ab;;t".
                    SelfData.md5Head = md5 + "." + thumbUrl;
                    info2.headMd5 = (md5 + ";;" + thumbUrl);
                    AvatarManager.getInstance().updatePersonalInfo(AccountManager.getInstance().getCurrentImid(), info2,
                    		4);
                    break;
                case AVATAR_TYPE_GROUP:
                    // A group head is only updated for a positive group id; otherwise the screen
                    // just closes.
                    if(imid>0){
                    	GroupLogic.getInstance().updateGroupHead(imid, md5 + ";;" + thumbUrl);
                    }
                    break;
                }
            }else{
            	UIEvent.getInstance().sendEvent(33);
            }
            cancelUploadingAlert();
            finish();
        }

        @Override
        public void onResultCode(int result, String md5) {
        }

        @Override
        public void onProgress(int percent, String requestId) {
        }

        @Override
        public void onMessageStatus(ChatInformation info) {
            // A sent status of 1 also closes the screen, independent of onUploadResult.
            if(info.sentStatus == 1) {
            	cancelUploadingAlert();
                finish();
            }
            LogUtil.i(TAG,"Image::msgSend::" + info.toString());
        }
    };
}
