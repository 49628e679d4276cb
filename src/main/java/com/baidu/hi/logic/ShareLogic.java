/*
 * Runs the app's share flows. Each public entry sets up SelectParameters, registers a
 * SelectCallback on the SelectActivity and starts the target picker. When targets come back, the
 * callback shows a confirm dialog whose buttons call sendShareContent or
 * sendShareContentAndRecord. Those turn the content into chat messages, or hand it to an eapp for
 * target type 10, and report the share. Images and files are copied into Constant.SHARE_CACHE_DIR
 * on TaskExecutor threads, and results go back to the UI through the caller's Handler. The single
 * shared instance keeps the current dialog, note views, thumbnail bitmap, last target and
 * autoDismiss flag in fields, so each flow depends on the order picker, then dialog, then send,
 * and one flow's state stays visible to the next.
 */
package com.baidu.hi.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.db.AppInfoDb;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.AppInfo;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.listener.LoadRequest;
import com.baidu.hi.listener.RequestCallback;
import com.baidu.hi.luckymoney.channel.callback.ContactBinder;
import com.baidu.hi.luckymoney.channel.callback.EmployeeCallback;
import com.baidu.hi.luckymoney.channel.model.LmChatType;
import com.baidu.hi.luckymoney.logic.LuckyMoneyLogic;
import com.baidu.hi.net.HttpRequest;
import com.baidu.hi.security.ApkSignUtil;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.share.EmptyShareContentEvent;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.AppUtil;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.HeadImageHelper;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MultiSelectHelper;
import com.baidu.hi.utils.SdCardUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.permission.PermissionManager;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareLogic {

    private static final String TAG = "ShareLogic";
    private static final String VCARDTAG = "VCardShare";
    // 是否确认自动dismiss框
    boolean autoDismiss = true;

    /**
     * Note view of the dialog built most recently. The send methods take the note from it unless
     * editText is set. createShareDialog and the dialog-building callbacks rebind it each time a
     * dialog is made.
     */
    TextView sendMsg;
    /**
     * Note field passed in by the HeadImageHelper dialog's onSend. When it is non-null, its text
     * replaces the sendMsg text as the note. In the TEXT branches that text is also sent as a
     * second message to each target.
     */
    EditText editText;
    /**
     * Thumbnail view of the last share dialog built. Cancel and send paths set it to null, and the
     * image-ready callback then looks up R.id.thumb on dialog instead.
     */
    ImageView thumbView;
    /**
     * Share dialog currently owned by this instance. Send and cancel paths dismiss it and recycle
     * the bitmap, and loadImageContent searches it for the thumbnail when no view was passed in.
     */
    Dialog dialog = null;
    /**
     * Non-null while a vCard confirm dialog is up. Both vCard select callbacks ignore any new
     * selection until leftLogic or rightLogic sets it back to null.
     */
    Dialog vcardDialog;
    /**
     * Id and type of the last target walked in a selection loop. The vCard branch of the send
     * methods opens this chat after sending.
     */
    long chatId = 0;
    int chatType = 0;
    /**
     * Written by the background send loop for each non-type-10 target. The result dialog's
     * open-chat button reads it, together with lastChatType.
     */
    long lastChatId;
    int lastChatType;
    /**
     * Set by shareVCard for the setVCardCallback path, which shows vcardHint in its dialog and
     * sends the card to vcardChatId and vcardChatType.
     */
    String vcardHint;
    long vcardChatId;
    int vcardChatType;

    /**
     * The instance holds views and dialogs in fields, hence the static-field-leak suppression. The
     * field is volatile so that the double-checked read in getInstance sees a fully built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile ShareLogic instance;

    /**
     * Double-checked locking. Once the instance exists, the unlocked read skips the lock. The
     * second check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static ShareLogic getInstance() {
        if (instance == null) {
            synchronized (ShareLogic.class) {
                if (instance == null) {
                    instance = new ShareLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Result of fetchAppInfo. onAppInfo receives the cached or the fresh AppInfo. onFail receives
     * the server's error code, or 404 with the network-error text when the request fails.
     */
    public interface ShareAppCallback {
        void onAppInfo(AppInfo appInfo);
        void onFail(int errCode, String errMsg);
    }

    /**
     * Result of loadImageByType. onImageReady gets the md5-based sign and the cache path of the
     * copy. onImageError gets one of the codes 471, 472, 473, 474 or 476 with a message. Callers
     * come from the load task or the download callback, not through the handler, so
     * implementations post any view work.
     */
    interface ShareImageCallback {
        void onImageReady(Context context, int type, String src, byte[] imageData,
                          String imageSignValue, String imagePath);
        void onImageError(Context context, int type, String src, byte[] imageData,
                          int errCode, String errMsg);
    }

    private Bitmap bitmap;
    /**
     * Keeps exactly one decoded thumbnail: the previous bitmap is recycled before the new one is
     * stored. It is synchronized because background loaders and UI-thread code both call it.
     */
    synchronized void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        this.bitmap = bitmap;
    }

    /**
     * Recycles and drops the stored thumbnail. It is a no-op when none is held, so it is safe to
     * call after every dismiss.
     */
    synchronized void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    /**
     * Entry for image shares. A validate() code other than 200 is passed straight to the handler.
     * Otherwise internal shares go to the picker at once, and external ones first pass an app
     * check. Outcomes reach the handler as 200 (sent), 401 (closed), 402 (app check failed) or
     * fetchAppInfo's error code. handler may be null only when validation fails; every later path
     * uses it directly.
     */
    public void selectSendTargetWithImage(
            final SelectActivity mContext, final ShareMessage shareMessage, final Handler handler,
            final boolean showResultDialog) {
        int result = shareMessage.validate();
        if (result != 200) {
            if (handler != null) {
                handler.sendEmptyMessage(result);
            }
        } else {
            // Internal shares skip the app-info and signature checks.
            if (shareMessage.isInternalShare()) {
                selectSendTargetAndRecord(mContext, shareMessage, handler, new DialogManager.DialogCallback() {
                    @Override
                    public boolean leftLogic() {
                        handler.sendEmptyMessage(401); //关闭分享
                        return true;
                    }

                    @Override
                    public boolean rightLogic() {
                        handler.sendEmptyMessage(200); //成功分享
                        return true;
                    }
                }, showResultDialog);
            } else {
                // For another app's share, the server's record for the api key decides whether
                // this package may share.
                fetchAppInfo(mContext, shareMessage.getApiKey(), new ShareAppCallback() {
                    @Override
                    public void onAppInfo(AppInfo appInfo) {
                        // Icon and name are copied before the checks, so the dialog can show the
                        // source app even though later checks might still fail.
                        shareMessage.setAppIcon(appInfo.getAppIcon());
                        shareMessage.setAppName(appInfo.getAppName());
                        String runningActivityName = shareMessage.getSourcePackage();
                        LogUtil.i(TAG, "app intent package= " + runningActivityName);
                        // The package in the app info must equal the requesting package, and then
                        // the local APK signature must equal the server's sign, ignoring case. Any
                        // mismatch falls through to 402 below.
                        if (appInfo.getPackageName() != null && appInfo.getPackageName().equals(runningActivityName)) {
                            String apkShaSign = ApkSignUtil.getApkSign(mContext, appInfo.getPackageName());
                            LogUtil.i(TAG, "app sign info= " + apkShaSign + " web json=" + appInfo.getJson());
                            if (apkShaSign != null && apkShaSign.equalsIgnoreCase(appInfo.getSign())) {
                                LogUtil.i(TAG, "app validate success");
                                // Empty content gets a default caption built from two string
                                // resources around the app name, so the dialog has text to show.
                                if (shareMessage.getContent() == null || shareMessage.getContent().length() == 0) {
                                    shareMessage.setContent(mContext.getString(R.string.share_img_from)
                                            + appInfo.getAppName() + mContext.getString(R.string.share_img_app));
                                }
                                ShareLogic.this.selectSendTargetAndRecord(mContext, shareMessage, handler,
                                        new DialogManager.DialogCallback() {
                                            @Override
                                            public boolean leftLogic() {
                                                handler.sendEmptyMessage(401); // 关闭分享
                                                return true;
                                            }

                                            @Override
                                            public boolean rightLogic() {
                                                handler.sendEmptyMessage(200); // 成功分享
                                                return true;
                                            }
                                        }, showResultDialog);
                                // Returning here keeps the 402 below from being sent after a
                                // successful check.
                                return;
                            } else {
                                LogUtil.w(TAG, "check local apkSign error: " + apkShaSign);
                            }
                        }
                        handler.sendEmptyMessage(402);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Server and network errors pass their code through unchanged, for example
                        // 404 for a failed request.
                        handler.sendEmptyMessage(errCode);
                    }
                });
            }
        }
    }

    /**
     * Finishes the picker activities from last to first, so the top page closes before the one
     * beneath it. The array must be non-null; an empty one does nothing.
     */
    void finishActivities(final Activity[] selectActivitys) {
        for (int i = selectActivitys.length - 1; i >= 0; i--) {
            LogUtil.i(TAG, "finishAcitivitys  i = " + i + ",name = " + selectActivitys[i].getComponentName().getClassName());
            selectActivitys[i].finish();
        }
    }

    /**
     * Opens a single-choice picker and, on selection, shows createShareDialog for the content.
     * Confirming sends through sendShareContent; cancelling or dismissing finishes the pages
     * according to autoDismiss. callback, which may be null, is told leftLogic on cancel or empty
     * selection and rightLogic after a send.
     */
    public void selectSendTarget(final SelectActivity mContext, final ShareMessage shareMessage, final Handler handler,
                                   final DialogManager.DialogCallback callback, final boolean showResultDialog) {
        SelectParameters params = new SelectParameters();
        params.setMode(0);
        // System image and file shares use picker source 79; all other content types use 15.
        params.setSelectSource(ContentType.SYS_IMAGE.equals(shareMessage.getContentType()) || ContentType.SYS_FILE.equals(shareMessage.getContentType())
                ? 79 : 15);
        params.setChoiceType(1); //限制塞选1

        // The callback is registered before startSelect, so it is already in place when the picker
        // returns.
        mContext.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(final Activity[] activities, final SparseArray<List<Long>> selectedIds) {
                // An empty or null selection is treated as a cancel: the pages close and
                // callback.leftLogic runs.
                if (selectedIds != null && selectedIds.size() > 0) {
                    // Dialog work is posted to the handler because the dialog must be built on the
                    // handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoDismiss = true;
                            String title = "";
                            StringBuilder builderSubTitle = new StringBuilder();

                            // Each id overwrites chatType, chatId and lastChatType, so after the
                            // loop they hold the last id in SparseArray key order. Group and
                            // contact titles are appended; type 10 replaces the title. Example:
                            // contacts A and B give a doubled contact title and subtitle "A,B,".
                            for (int j = 0; j < selectedIds.size(); j++) {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {
                                        lastChatType = selectedIds.keyAt(j);
                                        chatType = selectedIds.keyAt(j);
                                        chatId = selectedId;
                                        String chatName;
                                        // Types 2 and 6 are groups, 10 is an eapp looked up in the
                                        // current corp, and anything else is a contact. A lookup
                                        // that returns null adds nothing to either string.
                                        switch (selectedIds.keyAt(j)) {
                                            case 2:
                                            case 6:
                                                Group group = GroupLogic.getInstance().getGroup(selectedId);
                                                if (group != null) {
                                                    title = title.concat(HiApplication.getInstance().getString(R.string.tab_group));
                                                    chatName = group.getDisplayName();
                                                    builderSubTitle.append(chatName).append(",");
                                                }
                                                break;
                                            case 10:
                                                long mCorpId = AccountManager.getInstance().getCorpId();
                                                EappEntity eappEntity = EappAgentRepository.getInstance().getEapp(selectedId, mCorpId);
                                                if (eappEntity != null) {
                                                    title = HiApplication.getInstance().getString(R.string.send_to_app_send);
                                                    chatName = EappConfig.getExtensionName(
                                                            eappEntity, "contact_selector", 2);
                                                    builderSubTitle.append(chatName).append(",");
                                                }
                                                break;
                                            default:
                                                Contact2 contact = ContactManager3.getInstance().getContact(selectedId);
                                                if (contact != null) {
                                                    title = title.concat(HiApplication.getInstance().getString(R.string.tab_contact));
                                                    chatName = contact.getShowName();
                                                    builderSubTitle.append(chatName).append(",");
                                                }
                                                break;
                                        }
                                    }
                                }
                            }

                            // Drops the trailing comma: "A,B," becomes "A,B". An empty builder is
                            // left alone, which avoids substring(0, -1).
                            if (builderSubTitle.length() > 0) {
                                builderSubTitle = new StringBuilder(builderSubTitle.substring(0, builderSubTitle.length() - 1));
                            }

                            // activities[0] is the dialog's context, so the picker must hand back
                            // at least one activity.
                            dialog = createShareDialog(activities[0],
                                    shareMessage,
                                    handler,
                                    title,
                                    builderSubTitle.toString(),
                                    shareMessage.shareHint,
                                    new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            // Cancel path. thumbView is cleared and autoDismiss is
                                            // reset before the dismiss, so the dismiss listener
                                            // starts from a known state.
                                            thumbView = null;
                                            autoDismiss = true;
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                                recycleBitmap();
                                            }
                                            // vCard shares report the cancel. Image, text, web and
                                            // file shares clear autoDismiss so the dismiss
                                            // listener does not finish the pages, which lets the
                                            // user pick again. Other types finish the pages here.
                                            if (shareMessage.isVCard()) {
                                                KickOutUtil.reportShareCancel();
                                            } else if (shareMessage.getContentType().equals(ContentType.IMAGE)
                                                ||
                                                    shareMessage.getContentType().equals(ContentType.SYS_IMAGE) ||
                                                        shareMessage.getContentType().equals(ContentType.SYS_TEXT) ||
                                                        shareMessage.getContentType().equals(ContentType.WEB) ||
                                                        shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                                                autoDismiss = false;
                                            } else {
                                                finishActivities(activities); //结束分享页面
                                            }
                                            // A null callback counts as handled; otherwise the
                                            // caller's leftLogic decides the return value.
                                            return callback == null || callback.leftLogic();
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            // One-element array so the inner confirm callback can
                                            // write a result. In the confirm path it is read
                                            // before the user answers, so this returns false then.
                                            final boolean[] result = new boolean[1];
                                            // 非wifi且网络连通，当分享文件的时候弹出toast
                                            if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI != BOSNetworkTypeUtil.getNetworkType(mContext)
                                                    && BOSNetworkTypeUtil.isNetworkConnected(mContext)
                                                    && shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                                                DialogManager.getInstance().createConfirmDialog(activities[0],
                                                        mContext.getString(R.string.fshare_title_toast),
                                                        mContext.getString(R.string.fshare_networktoast_upload),
                                                        mContext.getString(R.string.fshare_button_cancel),
                                                        mContext.getString(R.string.fshare_button_send),
                                                        new DialogManager.DialogCallback() {

                                                            @Override
                                                            public boolean leftLogic() {
                                                                // Declining the upload closes the share dialog,
                                                                // recycles the thumbnail, finishes the pages and
                                                                // tells the caller leftLogic.
                                                                if (dialog != null && dialog.isShowing()) {
                                                                    dialog.dismiss();
                                                                    recycleBitmap();
                                                                }
                                                                finishActivities(activities); //结束分享页面
                                                                if (callback != null) {
                                                                    callback.leftLogic();
                                                                }
                                                                return true;
                                                            }

                                                            @Override
                                                            public boolean rightLogic() {
                                                                result[0] = sendShareContent(mContext,
                                                                        shareMessage,
                                                                        handler,
                                                                        callback,
                                                                        showResultDialog,
                                                                        activities,
                                                                        selectedIds);
                                                                return true;
                                                            }
                                                        }
                                                ).show();
                                            } else {
                                                // Without the confirm step, the send result is
                                                // returned directly to the dialog.
                                                result[0] = sendShareContent(mContext,
                                                        shareMessage,
                                                        handler,
                                                        callback,
                                                        showResultDialog,
                                                        activities,
                                                        selectedIds);
                                            }
                                            return result[0];
                                        }
                                    }
                            );
                            if (dialog != null) {
                                // Rebinds the note view to this dialog's R.id.sendMsg, which may
                                // be absent; the send methods read the note from here.
                                sendMsg = (TextView) dialog.findViewById(R.id.sendMsg);
                                // The note field a share-and-record dialog left is not this dialog's.
                                editText = null;
                                // The dismiss listener is installed only when the dialog has a
                                // note view. For dialogs without one, dismissal alone does not
                                // finish the pages.
                                if (sendMsg != null) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // While autoDismiss is true, any dismissal (back key,
                                            // programmatic) closes the pages and reports
                                            // leftLogic. The send methods set it false before
                                            // their own dismiss so the pages are not closed twice.
                                            if (autoDismiss) {
                                                finishActivities(activities); //结束分享页面
                                                if (callback != null) {
                                                    callback.leftLogic();
                                                }
                                            }
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }
                    });
                } else {
                    // No targets chosen: close the pages and report a cancel.
                    finishActivities(activities); //结束分享页面
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }

            // No special contents, so 0.
            @Override
            public int describeContents() {
                return 0;
            }

            // Nothing is written, so a parceled copy of this callback carries no state.
            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }
        });

        // Launches the picker; results arrive in the callback registered above.
        IntentUtil.startSelect(mContext, params, null /*bundle*/);
    }

    /**
     * Same picker setup as selectSendTarget, but the dialog comes from HeadImageHelper, sends go
     * through sendShareContentAndRecord, and the chosen targets are saved as recent. Image or file
     * staging starts as soon as targets are picked, in parallel with the dialog.
     */
    public void selectSendTargetAndRecord(final SelectActivity selectActivity, final ShareMessage shareMessage, final Handler handler, final DialogManager.DialogCallback callback, final boolean showResultDialog) {
        SelectParameters params = new SelectParameters();
        params.setMode(0); //设置为0 对话框类型选择
        params.setSelectSource(ContentType.SYS_IMAGE.equals(shareMessage.getContentType()) || ContentType.SYS_FILE.equals(shareMessage.getContentType())
                ? 79 : 15);
        params.setChoiceType(1); //限制塞选1

        selectActivity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(final Activity[] selectActivitys, final SparseArray<List<Long>> selectedIds) {
                if (selectedIds != null && selectedIds.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reset so a dismiss listener set elsewhere sees the default until a
                            // cancel or send changes it.
                            autoDismiss = true;

                            // Staging starts now, so onSend's readiness checks may already pass
                            // when the user taps send. thumbView may be null here; the image-ready
                            // callback then looks the thumbnail up in dialog.
                            if (shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.SYS_TEXT || shareMessage.getContentType() == ContentType.SYS_IMAGE) {
                                loadImageContent(selectActivity, handler, thumbView, shareMessage);
                            } else if (shareMessage.getContentType() == ContentType.SYS_FILE) {
                                loadSystemFiles(selectActivity, shareMessage, handler);
                            }

                            // HeadImageHelper builds and shows the dialog from the picked ids; its
                            // onCancel and onSend below mirror selectSendTarget's leftLogic and
                            // rightLogic.
                            HeadImageHelper.getInstance().showShareDialog(selectActivity, shareMessage, selectActivitys, selectedIds, new HeadImageHelper.ShareDialogCallback() {
                                @Override
                                public boolean onCancel() {
                                    // Same cancel rules as selectSendTarget: vCards report the
                                    // cancel, image, text, web and file shares keep the pages by
                                    // clearing autoDismiss, and other types finish them.
                                    thumbView = null;
                                    autoDismiss = true;
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                        recycleBitmap();
                                    }
                                    if (shareMessage.isVCard()) {
                                        KickOutUtil.reportShareCancel();
                                    } else if (shareMessage.getContentType().equals(ContentType.IMAGE)
                                            || shareMessage.getContentType().equals(ContentType.SYS_IMAGE)
                                            || shareMessage.getContentType().equals(ContentType.SYS_TEXT)
                                            || shareMessage.getContentType().equals(ContentType.WEB)
                                            || shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                                        autoDismiss = false;
                                    } else {
                                        finishActivities(selectActivitys); //结束分享页面
                                    }
                                    return callback == null || callback.leftLogic();
                                }

                                @Override
                                public boolean onSend(final EditText editText) {

                                    if (editText != null) {
                                        // Stores the dialog's note field so the send methods read
                                        // the note from it instead of sendMsg.
                                        ShareLogic.this.editText = editText;
                                        // A non-empty note sets the shared draftState flag to 1.
                                        if (!TextUtils.isEmpty(editText.getText().toString())) { //输入了附加文字时做标记
                                            MultiSelectHelper.draftState = 1;
                                        }
                                    }

                                    final boolean[] result = new boolean[1];
                                    // 非wifi且网络连通，当分享文件的时候弹出toast
                                    if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI != BOSNetworkTypeUtil.getNetworkType(selectActivity)
                                            && BOSNetworkTypeUtil.isNetworkConnected(selectActivity)
                                            && shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                                        DialogManager.getInstance().createConfirmDialog(selectActivitys[0],
                                                selectActivity.getString(R.string.fshare_title_toast),
                                                selectActivity.getString(R.string.fshare_networktoast_upload),
                                                selectActivity.getString(R.string.fshare_button_cancel),
                                                selectActivity.getString(R.string.fshare_button_send),
                                                new DialogManager.DialogCallback() {
                                                    @Override
                                                    public boolean leftLogic() {
                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                            recycleBitmap();
                                                        }
                                                        finishActivities(selectActivitys); //结束分享页面
                                                        if (callback != null) {
                                                            callback.leftLogic();
                                                        }
                                                        return true;
                                                    }

                                                    @Override
                                                    public boolean rightLogic() {
                                                        result[0] = sendShareContentAndRecord(selectActivity,
                                                                shareMessage,
                                                                handler,
                                                                callback,
                                                                showResultDialog,
                                                                selectActivitys,
                                                                selectedIds
                                                        );
                                                        // Targets are saved as recent only when the user
                                                        // goes ahead with the upload.
                                                        MultiSelectHelper.saveRecentSelected(selectedIds);
                                                        return true;
                                                    }
                                                }
                                        ).show();
                                    } else {
                                        result[0] = sendShareContentAndRecord(selectActivity,
                                                shareMessage,
                                                handler,
                                                callback,
                                                showResultDialog,
                                                selectActivitys,
                                                selectedIds
                                        );
                                        MultiSelectHelper.saveRecentSelected(selectedIds);
                                    }
                                    return result[0];
                                }
                            });
                        }
                    });
                } else {
                    finishActivities(selectActivitys); //结束分享页面
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }
        });

        // Tells MultiSelectHelper which flow opened the picker; set just before startSelect so the
        // picker reads this value.
        MultiSelectHelper.selectSource = 4;
        IntentUtil.startSelect(selectActivity, params, null /*bundle*/);
    }

    /**
     * Checks that the content is ready, collects the note, sends to every target on a TaskExecutor
     * thread, then closes the dialog, reports and shows a follow-up. It returns false when content
     * is not ready or text is too long, which leaves the dialog for another try. TEXT returns true
     * without calling callback.rightLogic.
     */
    boolean sendShareContent(final SelectActivity selectActivity, final ShareMessage shareMessage, final Handler handler, final DialogManager.DialogCallback callback, final boolean showResultDialog, final Activity[] selectActivitys, final SparseArray<List<Long>> selectedIds) {
        // Plain text goes out synchronously: the note first, then the editText text when a note
        // field exists.
        if (shareMessage.getContentType().equals(ContentType.TEXT)) {
            if (ChatManager.getInstance().isTextTooLong(shareMessage.note)) {
                ToastUtil.showToast(R.string.chat_text_length_beyond);
                return false;
            } else {
                // Each target in each type gets one or two text messages; the list for every key
                // must be non-null here.
                for (int j = 0; j < selectedIds.size(); j++) {
                    for (long selectedId : selectedIds.valueAt(j)) {
                        ChatManager.getInstance().sendText(selectedId, selectedIds.keyAt(j), shareMessage.note);

                        if (editText != null) {
                            String text = (editText.getText() == null) ? "" : editText.getText().toString();
                            ChatManager.getInstance().sendText(selectedId, selectedIds.keyAt(j), text);
                        }
                    }
                }
                finishActivities(selectActivitys); //结束分享页面
                return true;
            }

        } else {
            if (shareMessage.getContentType().equals(ContentType.IMAGE)) {
                // imageState 1 (loaded) continues. 0 or 3 (failed) restarts loadImageContent and
                // asks the user to try later. Any other state, such as 2 while loading, just asks
                // the user to wait.
                if (shareMessage.imageState == 1) {
                } else if (shareMessage.imageState == 0 || shareMessage.imageState == 3) {
                    Toast.makeText(selectActivity, R.string.download_img_error_try_later,
                            Toast.LENGTH_LONG).show();
                    loadImageContent(selectActivity, handler, thumbView, shareMessage);
                    return false;
                } else {
                    Toast.makeText(selectActivity, R.string.downloading_img_try_later,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (shareMessage.getContentType().equals(ContentType.SYS_IMAGE)) {
                // No copied images yet. The toast says "still loading" when storage permission is
                // granted, and "no permission" otherwise.
                if (shareMessage.imageFileNames.size() == 0) {
                    boolean hasFilePermission = PermissionManager.hasStoragePermission(HiApplication.context);
                    Toast.makeText(selectActivity, hasFilePermission ? R.string.downloading_img_try_later : R.string.share_img_no_permission,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                // File paths are filled in asynchronously by loadSystemFiles; until then the share
                // waits.
                if (shareMessage.filePaths.size() == 0) {
                    Toast.makeText(selectActivity, R.string.share_file_try_later,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // autoDismiss is cleared so the dismiss below does not trigger the listener's
            // page-finishing; this method finishes the pages itself.
            thumbView = null;
            autoDismiss = false;

            // The note comes from sendMsg, then editText overrides it when set. With neither, it
            // stays null; with an empty view it becomes "".
            String note = null;
            if (sendMsg != null) {
                note = (sendMsg.getText() == null) ? "" : sendMsg.getText().toString();
            }

            if (editText != null) {
                note = (editText.getText() == null) ? "" : editText.getText().toString();
            }
            shareMessage.note = note;

            // The same length limit as text shares applies to the note attached to other content.
            if (ChatManager.getInstance().isTextTooLong(note)) {
                ToastUtil.showToast(R.string.chat_text_length_beyond);
                return false;
            } else {
                // Sets lastChatType on this thread before the task runs, so the report and the
                // type-10 check below use the final type even though the task writes it again
                // later.
                recordLastChatType(selectedIds);
                // Sending runs on a TaskExecutor thread; everything after execute() runs without
                // waiting for it.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; j < selectedIds.size(); j++) {
                            // Type-10 targets are eapps: the entity is loaded, the app returns to
                            // MainActivity in a new task, the pages finish, and the content is
                            // passed to shareToEapp.
                            if (selectedIds.keyAt(j) == 10) {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {
                                        EappConfig.getInstance().loadEapp(selectedId, new EappConfig.EappCallback2() {
                                            @Override
                                            public void onSuccess(EappEntity eappEntity) {

                                                // Only system images and files hand a path list to
                                                // the eapp; other content types pass an empty list.
                                                List<String> sysImageList = new ArrayList<>();
                                                if (ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
                                                    sysImageList = shareMessage.imageFileNames;
                                                } else if (ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
                                                    sysImageList = shareMessage.filePaths;
                                                }

                                                Intent intent = new Intent();
                                                intent.setClass(selectActivitys[0], MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                selectActivitys[0].startActivity(intent);
                                                finishActivities(selectActivitys); //结束分享页面
                                                EappConfig.getInstance().shareToEapp(selectActivity, shareMessage.getContentType(), sysImageList, eappEntity);
                                            }

                                            @Override
                                            public void onFail() {
                                                // A failed eapp load only shows a toast; the pages
                                                // stay open.
                                                Toast.makeText(selectActivity,
                                                        selectActivity.getString(R.string.send_to_app_send_failure),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {

                                        // Other types are sent as chat messages with the note as
                                        // extra text. lastChatId and lastChatType then point at
                                        // the last target sent.
                                        sendMessages(shareMessage, selectedId, selectedIds.keyAt(j), shareMessage.note);
                                        lastChatId = selectedId;
                                        lastChatType = selectedIds.keyAt(j);
                                    }
                                }
                            }
                        }
                    }
                });

                // The share dialog is dismissed and its thumbnail recycled now, while the send
                // task may still be running.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    recycleBitmap();
                }
                // showResultDialog is passed as reportShareEvent's isWeb flag, which picks the
                // "url" label for web shares.
                reportShareEvent(shareMessage, showResultDialog, lastChatType);

                // Delivers 200 by calling handleMessage directly on this thread, not through the
                // message queue.
                handler.handleMessage(handler.obtainMessage(200));

                // The "shared" dialog is skipped for eapp targets, because that path already moved
                // to MainActivity.
                if (showResultDialog && lastChatType != 10) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            View contentView = View.inflate(selectActivitys[0], R.layout.share_ok, null);
                            Dialog dialog = DialogManager.getInstance().createViewDialog(
                                    selectActivitys[0],
                                    selectActivitys[0].getString(R.string.share_dialog_title),
                                    contentView,
                                    selectActivitys[0].getString(R.string.share_dialog_back_to_app),
                                    selectActivitys[0].getString(R.string.share_dialog_say_hi,
                                            AppUtil.getAppName(selectActivitys[0])),
                                    new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            // "Back to app": tells the caller the share succeeded
                                            // and closes the pages.
                                            if (callback != null) {
                                                callback.rightLogic();
                                            }
                                            finishActivities(selectActivitys); //结束分享页面
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            // Opens the chat of the last target the send loop
                                            // wrote, clearing the task so the chat becomes the
                                            // only activity in it.
                                            Intent intent = new Intent();
                                            intent.setClass(selectActivitys[0], Chat.class);
                                            intent.putExtra("chatUserImid", lastChatId);
                                            intent.putExtra("chat_intent_type", lastChatType);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            selectActivitys[0].startActivity(intent);
                                            if (callback != null) {
                                                callback.rightLogic();
                                            }
                                            finishActivities(selectActivitys); //结束分享页面
                                            return true;
                                        }
                                    });
                            // Only the two buttons can close the result dialog.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                    // Returns true here; the caller's rightLogic runs from the dialog buttons
                    // instead.
                    return true;
                } else if (shareMessage.isVCard()) {
                    // vCards open the chat stored in chatId and chatType after the pages are
                    // finished; the finished activity is still used as the Intent's context.
                    KickOutUtil.reportShareConfirm();
                    Intent intent = new Intent();
                    intent.setClass(selectActivitys[0], Chat.class);
                    intent.putExtra("chatUserImid", chatId);
                    intent.putExtra("chat_intent_type", chatType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LogUtil.i(VCARDTAG, "lastId->" + lastChatId + "lastType->" + lastChatType);
                    finishActivities(selectActivitys); //结束分享页面
                    selectActivitys[0].startActivity(intent);
                } else {
                    finishActivities(selectActivitys); //结束分享页面
                }
            }
        }

        // Reached for vCard and plain results. A null callback counts as success.
        return callback == null || callback.rightLogic();
    }

    /** The type of the last kind of target picked, as the result dialog and the report read it. */
    private void recordLastChatType(SparseArray<List<Long>> selectedIds) {
        // SparseArray keys iterate in ascending order, so the highest type with a non-empty list
        // wins. For {1:[7], 6:[9], 10:[]} this records 6, and the result dialog is then shown
        // because 6 is not 10.
        for (int j = 0; j < selectedIds.size(); j++) {
            if (selectedIds.valueAt(j) != null && !selectedIds.valueAt(j).isEmpty()) {
                lastChatType = selectedIds.keyAt(j);
            }
        }
    }

    /**
     * Same checks, note handling, reporting and follow-up as sendShareContent. The difference is
     * in the background task: messages for all non-eapp targets are built first and then handed to
     * MessageSenderManager in one call.
     */
    boolean sendShareContentAndRecord(final SelectActivity selectActivity, final ShareMessage shareMessage, final Handler handler, final DialogManager.DialogCallback callback, final boolean showResultDialog, final Activity[] selectActivitys, final SparseArray<List<Long>> selectedIds) {
        if (shareMessage.getContentType().equals(ContentType.TEXT)) {
            if (ChatManager.getInstance().isTextTooLong(shareMessage.note)) {
                ToastUtil.showToast(R.string.chat_text_length_beyond);
                return false;
            } else {
                for (int j = 0; j < selectedIds.size(); j++) {
                    for (long selectedId : selectedIds.valueAt(j)) {
                        ChatManager.getInstance().sendText(selectedId, selectedIds.keyAt(j), shareMessage.note);

                        if (editText != null) {
                            String text = (editText.getText() == null) ? "" : editText.getText().toString();
                            ChatManager.getInstance().sendText(selectedId, selectedIds.keyAt(j), text);
                        }
                    }
                }
                finishActivities(selectActivitys); //结束分享页面
                return true;
            }

        } else {
            if (shareMessage.getContentType().equals(ContentType.IMAGE)) {
                if (shareMessage.imageState == 1) {
                } else if (shareMessage.imageState == 0 || shareMessage.imageState == 3) {
                    Toast.makeText(selectActivity, R.string.download_img_error_try_later,
                            Toast.LENGTH_LONG).show();
                    loadImageContent(selectActivity, handler, thumbView, shareMessage);
                    return false;
                } else {
                    Toast.makeText(selectActivity, R.string.downloading_img_try_later,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (shareMessage.getContentType().equals(ContentType.SYS_IMAGE)) {
                if (shareMessage.imageFileNames.size() == 0) {
                    boolean hasFilePermission = PermissionManager.hasStoragePermission(HiApplication.context);
                    Toast.makeText(selectActivity, hasFilePermission ? R.string.downloading_img_try_later : R.string.share_img_no_permission,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (shareMessage.getContentType().equals(ContentType.SYS_FILE)) {
                if (shareMessage.filePaths.size() == 0) {
                    Toast.makeText(selectActivity, R.string.share_file_try_later,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            thumbView = null;
            autoDismiss = false;

            String note = null;
            if (sendMsg != null) {
                note = (sendMsg.getText() == null) ? "" : sendMsg.getText().toString();
            }

            if (editText != null) {
                note = (editText.getText() == null) ? "" : editText.getText().toString();
            }
            shareMessage.note = note;

            if (ChatManager.getInstance().isTextTooLong(note)) {
                ToastUtil.showToast(R.string.chat_text_length_beyond);
                return false;
            } else {
                recordLastChatType(selectedIds);
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Collects every target's messages, so they are queued together after the
                        // loop.
                        List<BaseMessage> baseMessageList = new ArrayList<>();
                        for (int j = 0; j < selectedIds.size(); j++) {
                            if (selectedIds.keyAt(j) == 10) {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {
                                        EappConfig.getInstance().loadEapp(selectedId, new EappConfig.EappCallback2() {
                                            @Override
                                            public void onSuccess(EappEntity eappEntity) {

                                                List<String> sysImageList = new ArrayList<>();
                                                if (ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
                                                    sysImageList = shareMessage.imageFileNames;
                                                } else if (ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
                                                    sysImageList = shareMessage.filePaths;
                                                }

                                                Intent intent = new Intent();
                                                intent.setClass(selectActivitys[0], MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                selectActivitys[0].startActivity(intent);
                                                finishActivities(selectActivitys); //结束分享页面
                                                EappConfig.getInstance().shareToEapp(selectActivity, shareMessage.getContentType(), sysImageList, eappEntity);
                                            }

                                            @Override
                                            public void onFail() {
                                                Toast.makeText(selectActivity,
                                                        selectActivity.getString(R.string.send_to_app_send_failure),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {
                                        // buildMessages returns null for system images or files
                                        // when nothing is staged; such targets add no messages but
                                        // still update lastChatId and lastChatType.
                                        List<BaseMessage> baseMessageListTmp = buildMessages(shareMessage, selectedId, selectedIds.keyAt(j), shareMessage.note);
                                        if (baseMessageListTmp != null) {
                                            baseMessageList.addAll(buildMessages(shareMessage, selectedId, selectedIds.keyAt(j), shareMessage.note));
                                        }
                                        lastChatId = selectedId;
                                        lastChatType = selectedIds.keyAt(j);
                                    }
                                }
                            }
                        }
                        // Sends the whole batch at once. With only eapp targets, the list is
                        // empty.
                        MessageSenderManager.getInstance().sendMessages(baseMessageList);
                    }
                });

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    recycleBitmap();
                }

                reportShareEvent(shareMessage, showResultDialog, lastChatType);

                handler.handleMessage(handler.obtainMessage(200));

                if (showResultDialog && lastChatType != 10) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            View contentView = View.inflate(selectActivitys[0], R.layout.share_ok, null);
                            Dialog dialog = DialogManager.getInstance().createViewDialog(
                                    selectActivitys[0],
                                    selectActivitys[0].getString(R.string.share_dialog_title),
                                    contentView,
                                    selectActivitys[0].getString(R.string.share_dialog_back_to_app),
                                    selectActivitys[0].getString(R.string.share_dialog_say_hi,
                                            AppUtil.getAppName(selectActivitys[0])),
                                    new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            if (callback != null) {
                                                callback.rightLogic();
                                            }
                                            finishActivities(selectActivitys); //结束分享页面
                                            return true;
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            Intent intent = new Intent();
                                            intent.setClass(selectActivitys[0], Chat.class);
                                            intent.putExtra("chatUserImid", lastChatId);
                                            intent.putExtra("chat_intent_type", lastChatType);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            selectActivitys[0].startActivity(intent);
                                            if (callback != null) {
                                                callback.rightLogic();
                                            }
                                            finishActivities(selectActivitys); //结束分享页面
                                            return true;
                                        }
                                    });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                    return true;
                } else if (shareMessage.isVCard()) {
                    KickOutUtil.reportShareConfirm();
                    Intent intent = new Intent();
                    intent.setClass(selectActivitys[0], Chat.class);
                    intent.putExtra("chatUserImid", chatId);
                    intent.putExtra("chat_intent_type", chatType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    LogUtil.i(VCARDTAG, "lastId->" + lastChatId + "lastType->" + lastChatType);
                    finishActivities(selectActivitys); //结束分享页面
                    selectActivitys[0].startActivity(intent);
                } else {
                    finishActivities(selectActivitys); //结束分享页面
                }
            }
        }

        return callback == null || callback.rightLogic();
    }

    /**
     * Toggles around vCard confirms. shareVCard resets it to false; a confirm that sends sets it
     * true, and the next confirm that finds it true only resets it.
     */
    boolean vcardSent = false;

    /**
     * Registers a vCard picker callback that uses the chat, type and hint stored by shareVCard.
     * The selected contact, group, topic, public account or phone contact becomes a ShareContent
     * card. After confirmation, the card is sent to vcardChatId and vcardChatType on a
     * TaskExecutor thread.
     */
    public void setVCardCallback(final SelectActivity mContext) {
        mContext.setSelectCallback(new SelectCallback<Object>() {

            @Override
            public void onSelectFinish(final Activity[] selectActivitys,
                                       final SparseArray<List<Object>> selectedIds) {
                int type = -1;

                // While a vCard dialog is up, any further selection is ignored entirely, including
                // the page finishing in the else branch.
                if (vcardDialog == null) {
                    if (selectedIds != null && selectedIds.size() > 0) {
                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [if] selectActivitys->"
                                + Arrays.toString(selectActivitys) + " selectedIds->" + selectedIds);
                        Object id = -1;
                        // With several selections, the last id in key order is used and type
                        // follows it. With none, type stays -1 and the default case returns.
                        for (int j = 0; j < selectedIds.size(); j++) {
                            if (selectedIds.valueAt(j) != null) {
                                for (Object selectedId : selectedIds.valueAt(j)) {
                                    id = selectedId;
                                    type = selectedIds.keyAt(j);
                                }
                            }
                        }

                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [if] type->" + type + " id->" + id);
                        // The card's platform, host and sender fields are fixed; the sender is the
                        // current user's imid as a string.
                        final ShareContent shareContent = new ShareContent();
                        shareContent.setPlatform("android");
                        shareContent.setHost("www.baidu.com");
                        shareContent.source = "" + AccountManager.getInstance().getCurrentImid(); //发送者id

                        String title = "";
                        String subtitle = "";
                        // Type 1 is a contact, 2 a group, 6 a topic, 7 a public account and 11 a
                        // phone contact. Any other type returns without a dialog.
                        switch (type) {
                            case 1:
                                // For types 1, 2, 6 and 7, the id's string form must be numeric;
                                // Long.parseLong throws otherwise.
                                long contactUserId = Long.parseLong(id.toString());
                                Contact2 contact = ContactManager3.getInstance().getContact(contactUserId);
                                // An unknown contact stops the flow with no dialog and no page
                                // finishing.
                                if (contact == null) {
                                    return;
                                }

                                String contactUserName = contact.nickname; //name
                                String displayName = contact.getShowName();
                                subtitle = displayName;
                                // A missing nickname becomes "", so the card title is never null
                                // for contacts; the subtitle uses the display name instead.
                                if (contactUserName == null || contactUserName.length() == 0) {
                                    contactUserName = "";
                                }
                                shareContent.setTitle(contactUserName);
                                shareContent.setContent(contact.baiduId); //baiduid
                                shareContent.setContentType(ContentType.VCARDFRIEND); //type

                                // Avatar parts are used as [0] URL and [1] key, so a non-null
                                // array must have at least two entries.
                                String[] avatars = contact.getAvatarParts();
                                if (avatars != null) {
                                    shareContent.setAvatarUrl(avatars[0]);
                                    shareContent.setAvatarKey(avatars[1]);
                                }

                                shareContent.param = "" + contact.imId;
                                break;

                            case 2:
                            case 6:
                                long groupId = Long.parseLong(id.toString());
                                Group group = GroupLogic.getInstance().getGroup(groupId);
                                if (group == null) {
                                    return;
                                }

                                shareContent.setTitle(group.getDisplayName());
                                shareContent.setContent("" + group.id);

                                // Groups and topics share one lookup; type 2 makes a group card
                                // and 6 a topic card.
                                if (type == 2) {
                                    shareContent.setContentType(ContentType.VCARDGROUP);
                                } else {
                                    shareContent.setContentType(ContentType.VCARDTOPIC);
                                }

                                String[] avatars2 = group.getAvatarParts();
                                if (avatars2 != null) {
                                    shareContent.setAvatarUrl(avatars2[0]);
                                    shareContent.setAvatarKey(avatars2[1]);
                                }

                                shareContent.param = "" + group.id;

                                break;

                            case 7:
                                long pubId = Long.parseLong(id.toString());
                                PublicAccount pubAccount = PublicAccountLogic.getInstance().getPublicAccount(pubId);
                                if (pubAccount == null) {
                                    return;
                                }

                                shareContent.setTitle(pubAccount.getShowName());
                                shareContent.setContent(pubAccount.getDescription());
                                shareContent.setContentType(ContentType.VCARDPUBLIC);
                                shareContent.setIconUrl(pubAccount.getIconUrl());
                                shareContent.param = "" + pubAccount.getPid();
                                break;

                            case 11:
                                // Phone contacts are not looked up: the id's text is used as both
                                // title and param.
                                title = String.valueOf(id);
                                shareContent.setTitle(title);
                                shareContent.setContentType(ContentType.PHONE_CONTACT);
                                shareContent.param = String.valueOf(id);
                                break;

                            default:
                                return;
                        }

                        final DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                // Cancel reports, dismisses and clears vcardDialog so the next
                                // selection can open a new dialog.
                                KickOutUtil.reportShareCancel();
                                if (vcardDialog != null) {
                                    vcardDialog.dismiss();
                                }

                                vcardDialog = null;
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                KickOutUtil.reportShareConfirm();
                                TaskExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // First confirm after shareVCard: vcardSent is false, so
                                        // the card is sent, the pages finish and the flag becomes
                                        // true. A following confirm finds true and only sets it
                                        // back to false.
                                        if (vcardSent) {
                                            vcardSent = false;
                                        }else {
                                            sendMessages(shareContent, vcardChatId, vcardChatType, shareContent.note);
                                            finishActivities(selectActivitys);
                                            vcardSent = true;
                                        }
                                    }
                                });

                                // Cleared on the calling thread before the task runs, so the guard
                                // in onSelectFinish opens again at once.
                                vcardDialog = null;
                                return true;
                            }
                        };

                        if (vcardDialog == null) {
                            // createVCardDialog receives the hint and subtitle stored by
                            // shareVCard; it may return null, and then nothing is shown.
                            vcardDialog = DialogManager.getInstance().createVCardDialog(callback, shareContent, vcardHint, subtitle);
                        }

                        LogUtil.i(VCARDTAG, "ShareLogic:");
                        if (vcardDialog != null) {
                            // leftLogic runs on every dismissal, including after a confirm. It
                            // reports a cancel and clears vcardDialog.
                            vcardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    callback.leftLogic();
                                }
                            });

                            vcardDialog.show();
                        }
                    } else {
                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [else] selectActivitys->"
                                + Arrays.toString(selectActivitys) + " selectedIds->" + selectedIds);
                        // An empty selection closes the pages when no vCard dialog is up.
                        finishActivities(selectActivitys); //结束分享页面
                    }
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });
    }

    /**
     * Starts a vCard share to the given chat. It resets vcardSent and stores the chat, type and
     * hint in fields for setVCardCallback. Its own callback builds the same cards but sends on the
     * thread that runs rightLogic, using the parameters passed here.
     */
    public void shareVCard(SelectActivity mContext, final long chatId, final int chatType, final String hint) {
        vcardSent = false;
        vcardHint = hint;
        vcardChatId = chatId;
        vcardChatType = chatType;

        LogUtil.i(VCARDTAG, "ShareLogic::shareVCard");

        Bundle bundle = new Bundle();
        // Marks the picker launch as a share through the bundle's "share" flag.
        bundle.putBoolean("share", true);

        SelectParameters params = new SelectParameters(); //传参
        params.setStartFrom("start_from_send_vcard");
        params.setMode(0); //Dialog select
        params.setTitle(mContext.getResources().getString(R.string.forward_vcard));
        // The picker source depends on whether eapps are enabled: 287 when they are, 31 otherwise.
        params.setSelectSource(EappManager.getInstance().isEappEnabled() ? 287 : 31);
        params.setChoiceType(1); //限制选一个

        mContext.setSelectCallback(new SelectCallback<Object>() {

            @Override
            public void onSelectFinish(final Activity[] selectActivitys,
                                       final SparseArray<List<Object>> selectedIds) {
                if (vcardDialog == null) {
                    if (selectedIds != null && selectedIds.size() > 0) {
                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [if] selectActivitys->"
                                + Arrays.toString(selectActivitys) + " selectedIds->" + selectedIds);
                        int type = -1;
                        // Starts as "" but is replaced by any selected id; with no selection, type
                        // stays -1 and the switch returns.
                        Object id = "";
                        for (int j = 0; j < selectedIds.size(); j++) {
                            if (selectedIds.valueAt(j) != null) {
                                for (Object selectedId : selectedIds.valueAt(j)) {
                                    id = selectedId;
                                    type = selectedIds.keyAt(j);
                                }
                            }
                        }
                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [if] type->" + type + " id->" + id);

                        final ShareContent shareContent = new ShareContent();
                        shareContent.setPlatform("android");
                        shareContent.setHost("www.baidu.com");
                        shareContent.source = "" + AccountManager.getInstance().getCurrentImid(); //发送者id

                        String title;
                        String subtitle = "";
                        switch (type) {
                            case 1:
                                long contactUserId = Long.parseLong(id.toString());
                                Contact2 contact = ContactManager3.getInstance().getContact(contactUserId);
                                if (contact == null) {
                                    return;
                                }

                                String contactUserName = contact.nickname; //name
                                String displayName = contact.getShowName();
                                subtitle = displayName;
                                if (contactUserName == null || contactUserName.length() == 0) {
                                    contactUserName = "";
                                }
                                shareContent.setTitle(contactUserName);
                                shareContent.setContent(contact.baiduId); //baiduid
                                shareContent.setContentType(ContentType.VCARDFRIEND); //type

                                String[] avatars = contact.getAvatarParts();
                                if (avatars != null) {
                                    shareContent.setAvatarUrl(avatars[0]);
                                    shareContent.setAvatarKey(avatars[1]);
                                }

                                shareContent.param = "" + contact.imId;

                                break;
                            case 2:
                            case 6:
                                long groupId = Long.parseLong(id.toString());
                                Group group = GroupLogic.getInstance().getGroup(groupId);
                                if (group == null) {
                                    return;
                                }

                                shareContent.setTitle(group.getDisplayName());
                                shareContent.setContent("" + group.id);

                                if (type == 2) {
                                    shareContent.setContentType(ContentType.VCARDGROUP);
                                } else {
                                    shareContent.setContentType(ContentType.VCARDTOPIC);
                                }

                                String[] avatars2 = group.getAvatarParts();
                                if (avatars2 != null) {
                                    shareContent.setAvatarUrl(avatars2[0]);
                                    shareContent.setAvatarKey(avatars2[1]);
                                }

                                shareContent.param = "" + group.id;

                                break;
                            case 7:
                                long pubId = Long.parseLong(id.toString());
                                PublicAccount pubAccount = PublicAccountLogic.getInstance().getPublicAccount(pubId);
                                if (pubAccount == null) {
                                    return;
                                }

                                shareContent.setTitle(pubAccount.getShowName());
                                shareContent.setContent(pubAccount.getDescription());
                                shareContent.setContentType(ContentType.VCARDPUBLIC);
                                shareContent.setIconUrl(pubAccount.getIconUrl());
                                shareContent.param = "" + pubAccount.getPid();

                                break;
                            case 11:
                                title = String.valueOf(id);
                                shareContent.setTitle(title);
                                shareContent.setContentType(ContentType.PHONE_CONTACT);
                                shareContent.param = String.valueOf(id);
                                break;
                            default:
                                return;
                        }

                        final DialogManager.DialogCallback callback = new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                KickOutUtil.reportShareCancel();
                                if (vcardDialog != null) {
                                    vcardDialog.dismiss();
                                }

                                vcardDialog = null;
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                KickOutUtil.reportShareConfirm();
                                // Same alternation as in setVCardCallback, but the send and page
                                // finishing run synchronously here, to the chatId and chatType
                                // captured from shareVCard's arguments.
                                if (vcardSent) {
                                    vcardSent = false;
                                } else {
                                    ShareLogic.this.sendMessages(shareContent, chatId, chatType, shareContent.note);
                                    ShareLogic.this.finishActivities(selectActivitys);
                                    vcardSent = true;
                                }
                                vcardDialog = null;
                                return true;
                            }
                        };

                        if (vcardDialog == null) {
                            vcardDialog = DialogManager.getInstance().createVCardDialog(callback, shareContent, hint, subtitle);
                        }

                        LogUtil.i(VCARDTAG, "ShareLogic:");
                        if (vcardDialog != null) {
                            vcardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    callback.leftLogic();
                                }
                            });

                            vcardDialog.show();
                        }
                    } else {
                        LogUtil.i(VCARDTAG, "ShareLogic::onSelectFinish [else] selectActivitys->"
                                + Arrays.toString(selectActivitys) + " selectedIds->" + selectedIds);
                        finishActivities(selectActivitys); //结束分享页面
                    }
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }
        });

        IntentUtil.startSelect(mContext, params, bundle);
    }

    /**
     * Forwards a red packet: after a single-choice pick and a fixed-title confirm dialog,
     * sendRedPacketShare runs for each target on a TaskExecutor thread. The source chat is passed
     * both to the picker and to every send.
     */
    public void shareRedPacket(final SelectActivity selectActivity, final Handler handler, final DialogManager.DialogCallback callback,
                               final String message, final int fromChatType, final long fromId) {
        SelectParameters params = new SelectParameters();
        params.setMode(0); //设置为0 对话框类型选择
        params.setSelectSource(15);
        params.setChoiceType(1); //限制选择1
        params.setFromId(fromId);
        // Tells the picker which chat the packet came from, by type and id.
        params.setFromChat(fromChatType, fromId);

        selectActivity.setSelectCallback(new SelectCallback<Long>() {
            @Override
            public void onSelectFinish(final Activity[] activities, final SparseArray<List<Long>> selectedIds) {
                if (selectedIds != null && selectedIds.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            autoDismiss = true;
                            String title = "";
                            StringBuilder builderSubTitle = new StringBuilder();

                            for (int j = 0; j < selectedIds.size(); j++) {
                                if (selectedIds.valueAt(j) != null) {
                                    for (long selectedId : selectedIds.valueAt(j)) {
                                        // As in selectSendTarget, the last id walked sets
                                        // chatType, chatId and lastChatType.
                                        lastChatType = selectedIds.keyAt(j);
                                        chatType = selectedIds.keyAt(j);
                                        chatId = selectedId;
                                        String chatName;
                                        switch (selectedIds.keyAt(j)) {
                                            case 2:
                                            case 6:
                                                // Groups and topics are found with findGroup, and
                                                // every other type is treated as a contact; there is
                                                // no eapp case here.
                                                Group group = GroupLogic.getInstance().findGroup(selectedId);
                                                if (group != null) {
                                                    title = title.concat(HiApplication.getInstance().getString(R.string.tab_group));
                                                    chatName = group.getDisplayName();
                                                    builderSubTitle.append(chatName).append(",");
                                                }
                                                break;
                                            default:
                                                Contact2 contact = ContactManager3.getInstance().getContact(selectedId);
                                                if (contact != null) {
                                                    title = title.concat(HiApplication.getInstance().getString(R.string.tab_contact));
                                                    chatName = contact.getShowName();
                                                    builderSubTitle.append(chatName).append(",");
                                                }
                                                break;
                                        }
                                    }
                                }
                            }

                            if (builderSubTitle.length() > 0) {
                                builderSubTitle = new StringBuilder(builderSubTitle.substring(0, builderSubTitle.length() - 1));
                            }

                            // The dialog lists the picked names; createForwardDialog supplies its
                            // title and its cancel and OK buttons.
                            dialog = ShareLogic.this.createForwardDialog(
                                    activities[0],
                                    builderSubTitle.toString(),
                                    new DialogManager.DialogCallback() {
                                        @Override
                                        public boolean leftLogic() {
                                            thumbView = null;
                                            autoDismiss = true;
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                                recycleBitmap();
                                            }
                                            // Cancel closes the dialog and reports leftLogic; the
                                            // pages stay unless the dismiss listener finishes
                                            // them.
                                            return callback == null || callback.leftLogic();
                                        }

                                        @Override
                                        public boolean rightLogic() {
                                            TaskExecutor.getInstance().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    for (int j = 0; j < selectedIds.size(); j++) {
                                                        if (selectedIds.valueAt(j) != null) {
                                                            for (long selectedId : selectedIds.valueAt(j)) {
                                                                // Both chat types are converted with
                                                                // LmChatType.parse; the sender's account name comes
                                                                // from AccountManager.
                                                                LmChatType fromType = LmChatType.parse(fromChatType);
                                                                LmChatType targetChatType = LmChatType.parse(selectedIds.keyAt(j));
                                                                long targetChatId = selectedId;
                                                                String userName = AccountManager.getInstance().getAccount();
                                                                LuckyMoneyLogic.getInstance().sendRedPacketShare(userName, message, fromType, fromId, targetChatType, targetChatId, selectActivity);
                                                            }
                                                        }
                                                    }
                                                }
                                            });

                                            // Dismiss, finish and rightLogic run right after
                                            // scheduling, without waiting for the sends.
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                                recycleBitmap();
                                            }
                                            finishActivities(activities); //结束分享页面
                                            return callback == null || callback.rightLogic();
                                        }
                                    }
                            );
                            // The dismiss listener finishes the pages only while autoDismiss is
                            // true, that is, until the user confirms.
                            if (dialog != null) {
                                sendMsg = (TextView) dialog.findViewById(R.id.sendMsg);
                                if (sendMsg != null) {
                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (autoDismiss) {
                                                finishActivities(activities); //结束分享页面
                                                if (callback != null) {
                                                    callback.leftLogic();
                                                }
                                            }
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }
                    });
                } else {
                    finishActivities(activities); //结束分享页面
                    if (callback != null) {
                        callback.leftLogic();
                    }
                }
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
            }
        });

        IntentUtil.startSelect(selectActivity, params, null /*bundle*/);
    }

    /**
     * Shares plain text through selectSendTargetAndRecord when context is a SelectActivity; any
     * other context does nothing.
     */
    public void shareText(@NonNull Context context, @NonNull String content) {

        // The toast does not stop the flow; sendShareContentAndRecord checks the length again
        // before sending.
        if (ChatManager.getInstance().isTextTooLong(content)) {
            ToastUtil.showToast(R.string.chat_text_length_beyond);
        }

        if (context instanceof SelectActivity) {
            ShareMessage message = new ShareMessage();
            message.setContentType(ContentType.TEXT);
            message.note = content;
            // A new Handler() binds to the calling thread's Looper, so this must be called on a
            // Looper thread such as the UI thread. No callback is passed and no result dialog is
            // shown.
            ShareLogic.getInstance().selectSendTargetAndRecord((SelectActivity) context, message, new Handler(), null, false);
        }
    }

    /**
     * Maps the share to a label and target kind: type 6 counts as topic, 2 as group, anything else
     * as friend. vCards report "p_card", images "image", and system text "text". Web shares report
     * "url" when isWeb is set, "p_url" for public-account content, and "hi_url" otherwise. TEXT
     * and SYS_FILE shares report nothing.
     */
    private void reportShareEvent(ShareMessage shareMessage, boolean isWeb, int type) {
        if (shareMessage != null) {
            if (shareMessage.isVCard()) {
                if (type == 6) {
                    KickOutUtil.reportShareToTopic("p_card");
                } else if (type == 2) {
                    KickOutUtil.reportShareToGroup("p_card");
                } else {
                    KickOutUtil.reportShareToFriend("p_card");
                }

                // A vCard opened from global search is reported again as a global-search share.
                if ("global_search".equals(shareMessage.source)) {
                    KickOutUtil.reportGlobalSearchShare();
                }

            } else if (shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.SYS_IMAGE) {
                if (type == 6) {
                    KickOutUtil.reportShareToTopic("image");
                } else if (type == 2) {
                    KickOutUtil.reportShareToGroup("image");
                } else {
                    KickOutUtil.reportShareToFriend("image");
                }

            } else if (shareMessage.getContentType() == ContentType.SYS_TEXT) {
                if (type == 6) {
                    KickOutUtil.reportShareToTopic("text");
                } else if (type == 2) {
                    KickOutUtil.reportShareToGroup("text");
                } else {
                    KickOutUtil.reportShareToFriend("text");
                }

            } else if (shareMessage.getContentType() == ContentType.WEB) {
                if (isWeb) {
                    if (type == 6) {
                        KickOutUtil.reportShareToTopic("url");
                    } else if (type == 2) {
                        KickOutUtil.reportShareToGroup("url");
                    } else {
                        KickOutUtil.reportShareToFriend("url");
                    }
                } else if (shareMessage.getPublicId() > 0 || (shareMessage.getPublicName() != null && shareMessage.getPublicName().length() > 0)) {
                    if (type == 6) {
                        KickOutUtil.reportShareToTopic("p_url");
                    } else if (type == 2) {
                        KickOutUtil.reportShareToGroup("p_url");
                    } else {
                        KickOutUtil.reportShareToFriend("p_url");
                    }
                } else {
                    if (type == 6) {
                        KickOutUtil.reportShareToTopic("hi_url");
                    } else if (type == 2) {
                        KickOutUtil.reportShareToGroup("hi_url");
                    } else {
                        KickOutUtil.reportShareToFriend("hi_url");
                    }
                }
            }
        }
    }

    /**
     * Confirm dialog with a fixed title, the target names as subtitle, and cancel and OK buttons.
     */
    Dialog createForwardDialog(Context context, String subtitle, DialogManager.DialogCallback callback) {
        String cancel = context.getString(R.string.share_dialog_cancel);
        String submit = context.getString(R.string.ok);
        Dialog dialog = DialogManager.getInstance().createConfirmDialog( context, "转发给", subtitle, cancel, submit, callback);
        return dialog;
    }

    @SuppressLint("ResourceAsColor")
    Dialog createShareDialog(Context context, ShareMessage shareMessage, Handler handler, String title, String subtitle,
                                    String hint, DialogManager.DialogCallback callback) {
        Dialog dialog;
        View contentView = null;

        // Text is forwarded with a simple confirm showing the target names.
        if (shareMessage.getContentType() == ContentType.TEXT) {
            String leftText = context.getString(R.string.forward_dialog_leftbtn);
            String rightText = context.getString(R.string.forward_dialog_rightbtn);
            dialog = DialogManager.getInstance().createConfirmDialog(context, context.getString(R.string.forward_dialog_title), subtitle, leftText, rightText, callback);
        } else if (shareMessage.getContentType() == ContentType.WEB || shareMessage.isVCard() || shareMessage.getContentType() == ContentType.IMAGE
                || shareMessage.getContentType() == ContentType.SYS_TEXT || shareMessage.getContentType() == ContentType.SYS_IMAGE || shareMessage.getContentType() == ContentType.SYS_FILE) {

            ResizeOptions resizeOptions = null;

            // Web and vCard use share_dialog with a px_120 thumbnail size; IMAGE uses
            // share_image_dialog with px_180. The resize options are used only by the URL
            // thumbnail load below.
            if (shareMessage.getContentType() == ContentType.WEB || shareMessage.isVCard()) {
                contentView = View.inflate(context, R.layout.share_dialog, null);
                int size = context.getResources().getDimensionPixelSize(R.dimen.px_120);
                resizeOptions = new ResizeOptions(size, size);

            } else if (shareMessage.getContentType() == ContentType.IMAGE) {
                contentView = View.inflate(context, R.layout.share_image_dialog, null);
                int size = context.getResources().getDimensionPixelSize(R.dimen.px_180);
                resizeOptions = new ResizeOptions(size, size);

            } else if (shareMessage.getContentType() == ContentType.SYS_TEXT || shareMessage.getContentType() == ContentType.SYS_IMAGE ||
                    shareMessage.getContentType() == ContentType.SYS_FILE) {
                contentView = View.inflate(context, R.layout.share_default_dialog, null);
                // System shares use a generic layout titled with a send-to prefix plus the target
                // names; the title is written into shareMessage.
                shareMessage.setTitle(context.getString(R.string.share_img_send_to) + subtitle);
            }

            // Fallback when no layout was inflated: a non-cancellable send-failed alert.
            if (contentView == null) {
                dialog = DialogManager.getInstance().createAlertDialog(context, context.getString(R.string.chat_send_fail), context.getString(R.string.chat_send_fail));
                dialog.setCanceledOnTouchOutside(false);
            } else {
                TextView titleTextView = (TextView) contentView.findViewById(R.id.title);
                if (titleTextView != null) {
                    titleTextView.setText(shareMessage.getTitle());
                }

                TextView contentTextView = (TextView) contentView.findViewById(R.id.content);
                if (contentTextView != null) {

                    // Blank or whitespace-only content falls back to the summary.
                    if (shareMessage.getContent() == null || shareMessage.getContent().trim().length() == 0) {
                        contentTextView.setText(shareMessage.getSummary());
                    } else {
                        contentTextView.setText(ClipboardUtil.formatText(shareMessage.getContent()));
                    }

                    // Listed types get top-aligned 14sp body text in the description color; the
                    // remaining case, vCards, gets centered 18sp black text.
                    if (shareMessage.getContentType() == ContentType.WEB || shareMessage.getContentType() == ContentType.SYS_TEXT || shareMessage.getContentType() == ContentType.SYS_IMAGE
                            || shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.SYS_FILE) {
                        contentTextView.setGravity(Gravity.TOP);
                        contentTextView.setTextSize((float) 14.0);
                        contentTextView.setTextColor(HiApplication.context.getResources().getColor(R.color.team_item_desc_font));
                    } else {
                        contentTextView.setGravity(Gravity.CENTER);
                        contentTextView.setTextSize((float) 18.0);
                        contentTextView.setTextColor(Color.BLACK);
                    }
                }

                SimpleDraweeView thumb = (SimpleDraweeView) contentView.findViewById(R.id.thumb);
                // Kept in thumbView so image loads that finish later can find the view.
                if (thumb != null) {
                    thumbView = thumb;
                }
                if (shareMessage.getContentType() == ContentType.WEB || shareMessage.isVCard()) {
                    // A thumb path means the thumbnail comes from getThumbData. It is decoded here
                    // and passed to setBitmap, so the next setBitmap or recycleBitmap frees it.
                    if (shareMessage.getThumbPath() != null && shareMessage.getThumbPath().length() > 0) {
                        byte[] imageData = shareMessage.getThumbData();
                        if (imageData != null && imageData.length > 0) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            setBitmap(bmp);
                            if (thumb != null) {
                                thumb.setImageBitmap(bmp);
                            }
                        }
                    } else {
                        if (thumb != null) {
                            // Otherwise the thumbnail URL is loaded with a placeholder drawable,
                            // stretched to fit, with rounded corners only if none are set yet.
                            ImageLoader.getInstance().loadUserImage(shareMessage.getThumbUrl(), R.drawable.about_baidu, resizeOptions, thumb);

                            GenericDraweeHierarchy genericDraweeHierarchy = thumb.getHierarchy();
                            genericDraweeHierarchy.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY);//默认的缩放样式
                            if (thumb.getHierarchy().getRoundingParams() == null) {
                                genericDraweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadius(thumb.getResources().getDimension(R.dimen.px_8)));
                            }
                        }
                    }
                } else if (shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.SYS_TEXT || shareMessage.getContentType() == ContentType.SYS_IMAGE) {
                    // IMAGE and SYS_IMAGE start loading here. For SYS_TEXT, loadImageContent
                    // matches neither branch and does nothing.
                    loadImageContent(context, handler, thumbView, shareMessage);
                } else if (shareMessage.getContentType() == ContentType.SYS_FILE) {
                    loadSystemFiles(context, shareMessage, handler);
                }

                TextView appName = (TextView) contentView.findViewById(R.id.app_name);
                SimpleDraweeView appIcon = (SimpleDraweeView) contentView.findViewById(R.id.app_icon);
                LinearLayout appLayout = (LinearLayout) contentView.findViewById(R.id.app_view);
                // The source-app row shows only when an app name is set, as
                // selectSendTargetWithImage sets for external shares.
                if (appName != null && appIcon != null && appLayout != null) {
                    if (shareMessage.getAppName() == null || shareMessage.getAppName().length() == 0) {
                        appName.setVisibility(View.GONE);
                        appIcon.setVisibility(View.GONE);
                        appLayout.setVisibility(View.GONE);
                    } else {
                        appName.setVisibility(View.VISIBLE);
                        appIcon.setVisibility(View.VISIBLE);
                        appLayout.setVisibility(View.VISIBLE);
                        appName.setText(shareMessage.getAppName());
                        ImageLoader.getInstance().loadEappIcon(shareMessage.getAppIcon(), appIcon);
                    }
                }

                sendMsg = (TextView) contentView.findViewById(R.id.sendMsg);
                // The note starts empty; system image and file shares may prefill it below.
                if (sendMsg != null) {
                    sendMsg.setText("");
                }

                String leftBtn = context.getString(R.string.share_dialog_cancel);
                String rightBtn = context.getString(R.string.share_dialog_submit);

                // Web and image dialogs show the thumbnail and use cancel and submit labels; the
                // system types use no and yes labels. Every dialog here ignores taps outside it.
                if (shareMessage.getContentType() == ContentType.WEB) {

                    if (thumb != null) {
                        thumb.setVisibility(View.VISIBLE);
                    }
                    dialog = DialogManager.getInstance().createViewDialog(
                            context,
                            context.getString(R.string.share_dialog_title),
                            contentView, leftBtn, rightBtn, callback);
                    dialog.setCanceledOnTouchOutside(false);
                } else if (shareMessage.getContentType() == ContentType.IMAGE) {

                    if (thumb != null) {
                        thumb.setVisibility(View.VISIBLE);
                    }
                    dialog = DialogManager.getInstance().createViewDialog(
                            context,
                            context.getString(R.string.share_dialog_title),
                            contentView, leftBtn, rightBtn, callback);
                    dialog.setCanceledOnTouchOutside(false);
                } else if (shareMessage.getContentType() == ContentType.SYS_TEXT) {
                    dialog = DialogManager.getInstance().createViewDialog(
                            context,
                            context.getString(R.string.share_dialog_title),
                            contentView,
                            context.getString(R.string.share_dialog_no),
                            context.getString(R.string.share_dialog_yes),
                            callback);
                    dialog.setCanceledOnTouchOutside(false);
                } else if (shareMessage.getContentType() == ContentType.SYS_IMAGE) {
                    // A non-empty note is copied into the note view, except the literal string
                    // "null", which shows as empty.
                    if (StringUtils2.isNotEmpty(shareMessage.note) && sendMsg != null) {
                        sendMsg.setText(shareMessage.note == null || shareMessage.note.equals("null") ? "" : shareMessage.note);
                    }
                    dialog = DialogManager.getInstance().createViewDialog(
                            context,
                            context.getString(R.string.share_dialog_title),
                            contentView,
                            context.getString(R.string.share_dialog_no),
                            context.getString(R.string.share_dialog_yes),
                            callback);
                    dialog.setCanceledOnTouchOutside(false);
                } else if (shareMessage.getContentType() == ContentType.SYS_FILE) {
                    if (StringUtils2.isNotEmpty(shareMessage.note) && sendMsg != null) {
                        sendMsg.setText(shareMessage.note == null || shareMessage.note.equals("null") ? "" : shareMessage.note);
                    }
                    dialog = DialogManager.getInstance().createViewDialog(
                            context,
                            context.getString(R.string.share_dialog_title),
                            contentView,
                            context.getString(R.string.share_dialog_no),
                            context.getString(R.string.share_dialog_yes),
                            callback);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    // Only vCards reach this branch, and they must be ShareContent instances for
                    // the cast to succeed.
                    dialog = DialogManager.getInstance().createVCardDialog(callback, (ShareContent) shareMessage, hint, subtitle);
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        } else {
            // Types outside the listed ones get no dialog; callers check for null before showing.
            dialog = null;
        }
        return dialog;
    }

    /**
     * Starts the asynchronous load of the shared image. For IMAGE it picks a loader type and
     * tracks progress in imageState: 2 while loading, 1 when ready, 3 on error. For SYS_IMAGE it
     * copies the system images. The send methods read imageState to decide whether to send, retry
     * or wait.
     */
    void loadImageContent(final Context context, final Handler handler, final ImageView thumb, final ShareMessage shareMessage) {
        if (shareMessage.getContentType() == ContentType.IMAGE) {
            int imageType;
            if (shareMessage.imageData != null && shareMessage.imageData.length > 0) {
                imageType = 1;
            } else if (shareMessage.imagePath == null || shareMessage.imagePath.length() <= 0) {
                return;
            } else {
                if (shareMessage.imagePath.startsWith("file://")) {
                    imageType = 4;
                } else if (shareMessage.imagePath.startsWith("content://")) {
                    imageType = 3;
                } else {
                    imageType = 2;
                    try {
                        File file = new File(shareMessage.imagePath);
                        if (file.exists()) {
                            imageType = 0;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // 图片加载中
            shareMessage.imageState = 2;

            // Runs on a TaskExecutor thread and reports through the callback below.
            loadImageByType(context, imageType, shareMessage.imagePath, shareMessage.imageData, handler, new ShareImageCallback() {
                @Override
                public void onImageReady(Context context, int type, String src, byte[] imageData, String imageSignValue, String imagePath) {
                    // The message now points at the cache copy, and its sign is the md5 name used
                    // for that copy.
                    shareMessage.imagePath = imagePath;
                    shareMessage.imageSign = imageSignValue;
                    // 图片加载完成
                    shareMessage.imageState = 1;

                    // Decoded on the loader thread and kept through setBitmap; only the view
                    // update is posted.
                    final Bitmap bmp = ActivityLauncher.decodeBitmap(shareMessage.imagePath, 512, Bitmap.Config.RGB_565);
                    setBitmap(bmp);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageView theThumb = thumb;
                            // When no view was passed in, the thumbnail is looked up in the
                            // current dialog when the post runs.
                            if ((thumb == null) && (dialog != null)) {
                                theThumb = (ImageView) dialog.findViewById(R.id.thumb);
                            }
                            if (theThumb != null) {
                                theThumb.setImageBitmap(bmp);
                            }
                        }
                    });
                }

                @Override
                public void onImageError(Context context, int type, String src, byte[] imageData, int errCode, String errMsg) {
                    // 图片加载失败
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The failed state is set on the handler's thread, after any posted UI
                            // work queued before it.
                            shareMessage.imageState = 3;
                        }
                    });
                }
            });
        } else if (shareMessage.getContentType() == ContentType.SYS_IMAGE) {
            // System image shares may carry several URIs; loadSystemImages copies them all.
            loadSystemImages(context, shareMessage, handler, thumb);
        }
    }

    /**
     * Copies each shared image URI into the share cache on a TaskExecutor thread and records the
     * file names in imageFileNames. Copies whose source is app-private, and URIs that fail, are
     * skipped. The first copy is decoded into thumb on the handler thread.
     */
    private void loadSystemImages(final Context context, final ShareMessage shareMessage, final Handler handler,
                                  final ImageView thumb) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> fileNames = new ArrayList<>();
                Cursor cursor = null;
                ContentResolver cr = context.getContentResolver();
                // A null URI becomes "", and empty strings are skipped.
                for (Uri uri : shareMessage.imageUris) {
                    String uriPath = uri == null ? "" : uri.toString();
                    if (StringUtils2.isNotEmpty(uriPath)) {
                        if (uriPath.startsWith("content://")) {
                            try {
                                cursor = cr.query(uri, null, null, null, null);
                                if (cursor != null) {
                                    // getColumnIndexOrThrow throws IllegalArgumentException when a
                                    // provider lacks the data or MIME column; that sends the URI
                                    // to the path and stream fallbacks below.
                                    int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                    int ext = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);

                                    // An empty cursor makes getString throw
                                    // CursorIndexOutOfBoundsException, which also takes the
                                    // fallback.
                                    cursor.moveToFirst();
                                    String path = cursor.getString(index);
                                    String realExt = cursor.getString(ext);
                                    cursor.close();

                                    // The extension comes from the MIME type's subtype:
                                    // "image/png" gives ".png". A null, empty or "null" value, or
                                    // one without a slash, gives ".jpg".
                                    if (realExt == null || realExt.length() == 0 || "null".equals(realExt)) {
                                        realExt = ".jpg";
                                    } else {
                                        if (realExt.split("/").length >= 2) {
                                            realExt = "." + realExt.split("/")[1];
                                        } else {
                                            realExt = ".jpg";
                                        }
                                    }
                                    // The cache name is md5(path) plus the extension, so sharing
                                    // the same file again reuses the same name.
                                    if (path != null && path.length() > 0 && !isAppPrivateFile(context, path)) {
                                        String sign = StringUtils2.md5(path);
                                        String imagePath = Constant.SHARE_CACHE_DIR + sign + realExt;
                                        if (BitmapUtils.copyFile(path, imagePath) == 1) {
                                            fileNames.add(sign + realExt);
                                        }
                                    }
                                } else {
                                    LogUtil.e(TAG, "cr.query return null");
                                }
                            } catch (IllegalArgumentException | CursorIndexOutOfBoundsException e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "getPathByUri4kitkat::getRealPathFromUri " + e.toString());

                                InputStream inputStream = null;
                                String filePath;
                                filePath = FileUtil.getPathFromUri(context, uri);
                                if (filePath != null && filePath.length() > 0) {
                                    if (!isAppPrivateFile(context, filePath)) {
                                        String sign = FileUtil.getFileName(uri);
                                        String imagePath = Constant.SHARE_CACHE_DIR + sign;
                                        if (BitmapUtils.copyFile(filePath, imagePath) == 1) {
                                            fileNames.add(sign);
                                        }
                                    }
                                } else {
                                    try {
                                        inputStream = cr.openInputStream(uri);
                                        if (inputStream != null) {
                                            String sign = StringUtils2.md5(uriPath);
                                            String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                            // The stream is cast to FileInputStream because
                                            // copyStream takes that type.
                                            if (BitmapUtils.copyStream((FileInputStream) inputStream, imagePath) == 1) {
                                                fileNames.add(sign + ".jpg");
                                            }
                                            inputStream.close();
                                        }
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                        LogUtil.e(TAG, "getRealPathFromUri Chrome Browser share" + e2.toString());
                                    } finally {
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException e3) {
                                                e3.printStackTrace();
                                                LogUtil.e(TAG, "getRealPathFromUri " + e3.toString());
                                            }
                                        }
                                    }
                                }
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                LogUtil.e(TAG, "getPathByUri4kitkat::getRealPathFromUri" + e.toString());
                            } finally {
                                // The cursor is shared across iterations, so it is closed here if
                                // an exception left it open.
                                if (cursor != null && !cursor.isClosed()) {
                                    cursor.close();
                                }
                            }
                        }

                        // Checked separately from the content branch; a URI matches at most one of
                        // the two prefixes.
                        if (uriPath.startsWith("file://")) {
                            FileInputStream fis = null;
                            try {
                                try {
                                    // A name containing a path separator makes openFileInput
                                    // throw, which sends such strings to the catch. There the path
                                    // is decoded and copied directly.
                                    fis = context.openFileInput(uriPath);
                                    if (fis != null) {
                                        String sign = StringUtils2.md5(uriPath);
                                        String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                        if (BitmapUtils.copyStream(fis, imagePath) == 1) {
                                            fileNames.add(sign + ".jpg");
                                        }
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    // 无法按应用私有文件打开时，按文件路径拷贝
                                    String path = Uri.decode(uriPath.replace("file://", ""));
                                    // The same app-private check as the content path applies
                                    // before copying.
                                    if (!isAppPrivateFile(context, path)) {
                                        String sign = StringUtils2.md5(path);
                                        String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                        if (BitmapUtils.copyFile(path, imagePath) == 1) {
                                            fileNames.add(sign + ".jpg");
                                        }
                                    }
                                } finally {
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Earlier names are replaced only when this run copied something; an all-failed
                // run leaves imageFileNames unchanged.
                if (fileNames.size() != 0) {
                    shareMessage.imageFileNames.clear();
                }
                shareMessage.imageFileNames.addAll(fileNames);

                if (fileNames.size() > 0) {
                    // Only the first copy becomes the thumbnail, and only when a thumb view was
                    // passed in.
                    final String imagePath = Constant.SHARE_CACHE_DIR + fileNames.get(0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (thumb != null) {
                                Bitmap bitmap = ActivityLauncher.decodeBitmap(imagePath, 512, Bitmap.Config.RGB_565);
                                setBitmap(bitmap);
                                thumb.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies an image into the share cache by type and reports it through callback, on a
     * TaskExecutor thread. Type 0 is a local path, 1 raw bytes, 2 a remote URL, 3 a content URI
     * and 4 a file URI. Types 2 and 3 resolve to a local file and re-enter as type 0. Errors: 471
     * copy failed, 472 bad or app-private path, 473 save failed, 474 no bytes, 476 download or
     * lookup failed.
     */
    void loadImageByType(final Context context, final int type, final String src, final byte[] imageData,
                         final Handler handler, final ShareImageCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0:
                        // App-private sources are refused with 472 before any copy. Otherwise the
                        // file is copied to md5(src) plus ".jpg".
                        if (src != null && src.length() > 0 && isAppPrivateFile(context, src)) {
                            callback.onImageError(context, type, src, imageData, 472, context.getString(R.string.share_img_path_error));
                        } else if (src != null && src.length() > 0) {
                            String sign = StringUtils2.md5(src);
                            String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                            if (BitmapUtils.copyFile(src, imagePath) == 1) {
                                callback.onImageReady(context, type, src, imageData, sign, imagePath);
                            } else {
                                callback.onImageError(context, type, src, imageData, 471, context.getString(R.string.share_img_copy_error));
                            }
                        } else {
                            callback.onImageError(context, type, src, imageData, 472, context.getString(R.string.share_img_path_error));
                        }
                        break;
                    case 1:
                        if (imageData != null && imageData.length > 0) {
                            // Raw bytes are named by the md5 of their content, so identical data
                            // maps to the same cache file.
                            String sign = StringUtils2.md5(imageData, false);
                            String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                            if (BitmapUtils.saveBytes(imageData, imagePath) == 1) {
                                callback.onImageReady(context, type, src, imageData, sign, imagePath);
                            } else {
                                callback.onImageError(context, type, src, imageData, 473, context.getString(R.string.share_img_save_error));
                            }
                        } else {
                            callback.onImageError(context, type, src, imageData, 474, context.getString(R.string.share_img_content_error));
                        }
                        break;
                    case 2:
                        // A URL whose md5-named copy already exists is not downloaded again.
                        String sign = StringUtils2.md5(src);
                        String savePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                        File fileExists = new File(savePath);
                        if (fileExists.exists()) {
                            // Re-entering as type 0 copies the cached file again, under the md5 of
                            // its cache path.
                            loadImageByType(context, 0, savePath, imageData, handler, callback);
                        } else {
                            // The downloaded file is first copied to md5(url) plus ".jpg", so the
                            // next share of this URL finds it in the cache; then it re-enters as
                            // type 0.
                            ImageLoader.getInstance().downloadFile(src, null, new ImageLoader.FileDownloadCallback() {
                                @Override
                                public void onProgressChanged(boolean newCache, float progress) {

                                }

                                @Override
                                public void onSuccessFile(File file) {
                                    String sign = StringUtils2.md5(src);
                                    String imagePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                    if (BitmapUtils.copyFile(file.getAbsolutePath(), imagePath) == 1) {
                                        loadImageByType(context, 0, imagePath, imageData, handler, callback);
                                    } else {
                                        callback.onImageError(context, type, src, imageData, 473, context.getString(R.string.share_img_save_error));
                                    }
                                }

                                @Override
                                public void onFail() {
                                    callback.onImageError(context, type, src, imageData, 476, context.getString(R.string.share_img_download_error));
                                }
                            });
                        }
                        break;
                    case 3:
                        Uri uri = Uri.parse(src);
                        // The content URI's data column supplies a file path, which is loaded as
                        // type 0. A null cursor, missing column or empty path ends in 476.
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        if (cursor != null) {
                            try {
                                int index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                                cursor.moveToFirst();
                                String path = cursor.getString(index);
                                cursor.close();
                                if (path != null && path.length() > 0) {
                                    loadImageByType(context, 0, path, imageData, handler, callback);
                                    return;
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                cursor.close();
                            }
                        }
                        callback.onImageError(context, type, src, imageData, 476, context.getString(R.string.share_img_download_error));
                        break;
                    case 4:
                        FileInputStream fis = null;
                        try {
                            fis = context.openFileInput(src);
                        } catch (Exception ignored) {
                            try {
                                String path = src.replace("file://", "");
                                if (isAppPrivateFile(context, path)) {
                                    callback.onImageError(context, type, path, imageData,
                                            472, context.getString(R.string.share_img_path_error));
                                    // This break leaves the switch, so the error callback below
                                    // does not fire a second time.
                                    break;
                                }
                                sign = StringUtils2.md5(path);
                                savePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                if (BitmapUtils.copyFile(path, savePath) == 1) {
                                    callback.onImageReady(context, type, path, imageData, sign, savePath);
                                } else {
                                    callback.onImageError(context, type, path, imageData,
                                            471, context.getString(R.string.share_img_copy_error));
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // A stream opened by openFileInput is copied under md5 of the original
                        // string.
                        if (fis != null) {
                            try {
                                sign = StringUtils2.md5(src);
                                savePath = Constant.SHARE_CACHE_DIR + sign + ".jpg";
                                if (BitmapUtils.copyStream(fis, savePath) == 1) {
                                    callback.onImageReady(context, type, src, imageData, sign, savePath);
                                } else {
                                    callback.onImageError(context, type, src, imageData, 471, context.getString(R.string.share_img_copy_error));
                                }
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached only when both attempts threw, so exactly one error is reported.
                        callback.onImageError(context, type, src, imageData, 476, context.getString(R.string.share_img_download_error));
                        break;
                    default:
                        // Unknown types produce no callback, so imageState stays at 2.
                        break;
                }
            }
        });
    }

    /**
     * Resolves each shared file URI to a path on a TaskExecutor thread and replaces filePaths with
     * the usable ones. Each URI that is app-private or has no path posts an EmptyShareContentEvent
     * and sends 401 to the handler. Two bad URIs therefore produce two events and two 401s.
     */
    void loadSystemFiles(final Context context, final ShareMessage shareMessage, final Handler handler) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<String> paths = new ArrayList<>();
                for (Uri uri : shareMessage.fileUris) {
                    String path;
                    path = FileUtil.getPathFromUri(context, uri);
                    if (!TextUtils.isEmpty(path)) {
                        // Paths under /data/data, or inside this app's data directory, are
                        // refused.
                        if (context != null && handler != null
                                && (path.startsWith("/data/data") || isAppPrivateFile(context, path))) { //  /data/data/ 为私有目录
                            EmptyShareContentEvent event = new EmptyShareContentEvent(context.getResources().getString(R.string.ban_sending_private_folder_toast));
                            HiApplication.getEventBus().post(event);
                            handler.sendEmptyMessage(401);  //  关闭分享框
                        } else {
                            paths.add(path);
                        }
                    } else if (context != null && handler != null) {
                        EmptyShareContentEvent event = new EmptyShareContentEvent(context.getResources().getString(R.string.ban_sending_private_folder_toast));
                        HiApplication.getEventBus().post(event);
                        handler.sendEmptyMessage(401);  //  关闭分享框
                    }
                }

                // filePaths is replaced on every run: if every URI is refused, it ends empty and
                // the send methods keep waiting.
                shareMessage.filePaths.clear();
                shareMessage.filePaths.addAll(paths);
            }
        });
    }

    /**
     * Tells whether a path lies in this app's data directory, comparing canonical paths so ".."
     * and links are resolved first. Files under the share cache count as not private. Appending
     * the separator stops "/data/x/pkg2" from matching "/data/x/pkg", and an IOException counts as
     * private.
     */
    private static boolean isAppPrivateFile(Context context, String path) {
        try {
            String target = new File(path).getCanonicalPath();
            String cacheDir = new File(Constant.SHARE_CACHE_DIR).getCanonicalPath();
            // Checked first, so cached copies stay shareable even when the cache lies inside the
            // data directory.
            if (target.startsWith(cacheDir + File.separator)) {
                return false;
            }
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Builds, without sending, the messages one target gets, in order, and reports the target as
     * "chatId#chatType#summary". It returns null for system images or files when nothing is
     * staged; callers must check for null.
     */
    List<BaseMessage> buildMessages(ShareMessage shareMessage, long chatId, int chatType, String extraMessage) {
        List<BaseMessage> baseMessageList = new ArrayList<>();
        KickOutUtil.reportShareTarget(""+chatId+"#"+chatType+"#"+shareMessage.getSummary());

        if (ContentType.IMAGE.equals(shareMessage.getContentType())) {
            List<ShareMessage> shareMessageList = new ArrayList<>();
            shareMessageList.add(shareMessage);
            baseMessageList = ChatManager.getInstance().createImageMessages(shareMessageList, chatId, chatType);

        } else if (ContentType.SYS_TEXT.equals(shareMessage.getContentType())) {

            // System text becomes the content message followed by the note, when the note is
            // non-empty.
            baseMessageList.add(ChatManager.getInstance().createTextMessage(chatId, chatType, shareMessage.getContent()));
            if (extraMessage != null && extraMessage.length() != 0) {
                baseMessageList.add(ChatManager.getInstance().createTextMessage(chatId, chatType, extraMessage));
            }

        } else if (ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
            int indexTmp = 0;
            List<ShareMessage> shareMessageList = new ArrayList<>();
            int totalImages = shareMessage.imageFileNames.size();
            if (totalImages > 0) {
                for (String fullFileName : shareMessage.imageFileNames) {
                    // Each cached file becomes an IMAGE ShareContent with empty byte arrays,
                    // pointing at its cache path.
                    ShareMessage sharedImage = new ShareContent(null, null, null, null, null,
                            new byte[0], null, ContentType.IMAGE, null, new byte[0]);
                    // Splits at dots: "abc.png" gives sign "abc" and ext ".png", "abc" gives ext
                    // "", and "a.b.jpg" gives "a" and ".b".
                    String[] splittedFileName = fullFileName.split("\\.");
                    sharedImage.imageSign = splittedFileName[0];
                    sharedImage.imageExt = splittedFileName.length > 1 ? "." + splittedFileName[1] : "";
                    sharedImage.imagePath = Constant.SHARE_CACHE_DIR + fullFileName;
                    indexTmp++;
                    // Only the last image carries the note, with sendDelay 200 per image plus
                    // 1000; for three images that is 1600.
                    if (indexTmp == totalImages) {
                        sharedImage.note = extraMessage;
                        sharedImage.sendDelay = 200 * indexTmp + 1000;
                    }
                    shareMessageList.add(sharedImage);
                }

                baseMessageList = ChatManager.getInstance().createImageMessages(shareMessageList, chatId, chatType);
            } else {
                baseMessageList = null;
            }

        } else if (ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
            int totalFiles = shareMessage.filePaths.size();
            if (totalFiles > 0) {
                // Files and the note go to createFileMessages together.
                baseMessageList = ChatManager.getInstance().createFileMessages(shareMessage.filePaths, chatId, chatType, extraMessage);
            } else {
                baseMessageList = null;
            }
        } else {
            if (shareMessage.isVCard()) {
                // vCards must be ShareContent; the note follows as a separate text message when
                // non-empty.
                baseMessageList.add(ChatManager.getInstance().createVCardMessage((ShareContent) shareMessage, chatType, chatId));
                if (extraMessage != null && extraMessage.length() != 0) {
                    baseMessageList.add(ChatManager.getInstance().createTextMessage(chatId, chatType, extraMessage));
                }
            } else {
                baseMessageList = ChatManager.getInstance().createShareMessages(shareMessage, chatType, chatId);
            }
        }

        return baseMessageList;
    }

    /**
     * Sends directly through ChatManager, with the same per-type rules as buildMessages. When
     * nothing is staged for system images or files, it sends nothing instead of returning null. In
     * the vCard branch the note is not sent.
     */
    void sendMessages(ShareMessage shareMessage, long chatId, int chatType, String extraMessage) {
        KickOutUtil.reportShareTarget(""+chatId+"#"+chatType+"#"+shareMessage.getSummary());
        if (ContentType.IMAGE.equals(shareMessage.getContentType())) {
            List<ShareMessage> shareMessageList = new ArrayList<>();
            shareMessageList.add(shareMessage);
            ChatManager.getInstance().sendImages(shareMessageList, chatId, chatType);
        } else if (ContentType.SYS_TEXT.equals(shareMessage.getContentType())) {
            ChatManager.getInstance().sendText(chatId, chatType, shareMessage.getContent());
            if (extraMessage != null && extraMessage.length() != 0) {
                ChatManager.getInstance().sendText(chatId, chatType, extraMessage);
            }
        } else if (ContentType.SYS_IMAGE.equals(shareMessage.getContentType())) {
            int indexTmp = 0;
            List<ShareMessage> shareMessageList = new ArrayList<>();
            int totalImages = shareMessage.imageFileNames.size();
            if (totalImages > 0) {
                for (String fullFileName : shareMessage.imageFileNames) {
                    ShareMessage sharedImage = new ShareContent(null, null, null, null, null,
                            new byte[0], null, ContentType.IMAGE, null, new byte[0]);
                    String[] splittedFileName = fullFileName.split("\\.");
                    sharedImage.imageSign = splittedFileName[0];
                    sharedImage.imageExt = splittedFileName.length > 1 ? "." + splittedFileName[1] : "";
                    sharedImage.imagePath = Constant.SHARE_CACHE_DIR + fullFileName;
                    indexTmp++;
                    if (indexTmp == totalImages) {
                        sharedImage.note = extraMessage;
                        sharedImage.sendDelay = 200 * indexTmp + 1000;
                    }
                    shareMessageList.add(sharedImage);
                }

                ChatManager.getInstance().sendImages(shareMessageList, chatId, chatType);
            }
        } else if (ContentType.SYS_FILE.equals(shareMessage.getContentType())) {
            int totalFiles = shareMessage.filePaths.size();
            if (totalFiles > 0) {
                ChatManager.getInstance().sendFiles(shareMessage.filePaths, chatId, chatType, extraMessage);
            }
        } else {
            if (shareMessage.isVCard()) {
                ChatManager.getInstance().sendVCard((ShareContent) shareMessage, chatType, chatId);
            } else {
                ChatManager.getInstance().sendShareMessage(shareMessage, chatType, chatId);
            }
        }
    }

    /**
     * Gets the server's AppInfo for an api key, using the local AppInfoDb copy when it is fresh
     * enough. Fresh results with code 200 go to onAppInfo first and are saved only when their JSON
     * is longer than 10 characters. Other codes go to onFail, and request failures report 404.
     */
    public void fetchAppInfo(final Activity activity, String apiKey, final ShareAppCallback callback) {
        // Server time is in milliseconds; the request's t parameter and the signature use whole
        // seconds.
        final long curTime = ServerTimeLogic.getInstance().getServerTime() / 1000;
        AppInfo appinfo = AppInfoDb.getInstance().getAppInfo(apiKey);
        // A cached entry counts only when its JSON is longer than 10 characters; shorter or
        // missing entries fall to the first-fetch branch.
        if (appinfo != null && appinfo.getJson() != null && appinfo.getJson().length() > 10) {
            // Refetches when the server time minus the entry's update time exceeds 1800000 * 60;
            // otherwise the cached entry is returned synchronously.
            if (ServerTimeLogic.getInstance().getServerTime() - appinfo.getUpdateTime() > 1800000 * 60) {
                // The signature is md5 of the api key, the seconds value and a constant string.
                // The refresh request also adds "&v=1", which the first fetch below leaves out.
                String data = "api_key=" + apiKey + "&t=" + curTime + "&sign="
                        + StringUtils2.md5(apiKey + curTime + "SIGN_SALT_PLACEHOLDER") + "&v=1";
                HttpRequest request = new HttpRequest(data);
                request.setCallback(new RequestCallback() {
                    @Override
                    public void onSuccess(LoadRequest request, String response) {
                        AppInfo newInfo = AppInfo.parse(response);
                        if (newInfo.getErrorCode() == 200) {
                            callback.onAppInfo(newInfo);
                            if (newInfo.getJson() != null && newInfo.getJson().length() > 10) {
                                AppInfoDb.getInstance().save(newInfo);
                            }
                        } else {
                            callback.onFail(newInfo.getErrorCode(), newInfo.getErrorMsg());
                        }
                    }

                    @Override
                    public void onFailure(LoadRequest request, String response) {
                        callback.onFail(404, activity.getString(R.string.share_img_net_error));
                    }
                });
                // load runs the request; its callbacks above decide what the caller receives.
                request.load(activity);
            } else {
                callback.onAppInfo(appinfo);
            }
        } else {
            String data = "api_key=" + apiKey + "&t=" + curTime + "&sign="
                    + StringUtils2.md5(apiKey + curTime + "SIGN_SALT_PLACEHOLDER");
            HttpRequest request = new HttpRequest(data);
            request.setCallback(new RequestCallback() {
                @Override
                public void onSuccess(LoadRequest request, String response) {
                    LogUtil.d(TAG, response);
                    AppInfo newInfo = AppInfo.parse(response);
                    if (newInfo.getErrorCode() == 200) {
                        callback.onAppInfo(newInfo);
                        if (newInfo.getJson() != null && newInfo.getJson().length() > 10) {
                            AppInfoDb.getInstance().save(newInfo);
                        }
                    } else {
                        LogUtil.d(TAG, response);
                        callback.onFail(newInfo.getErrorCode(), newInfo.getErrorMsg());
                    }
                }

                @Override
                public void onFailure(LoadRequest request, String response) {
                    callback.onFail(404, activity.getString(R.string.share_img_net_error));
                }
            });
            request.load(activity);
        }
    }

    /**
     * Shows the first department of a vCard user with a prefix. The current user's data is read
     * locally and set without posting to the UI thread. Other users' data is loaded through
     * AppNotifyLogic, and the views are updated on the UI thread. An empty department list leaves
     * both views as they were.
     */
    @SuppressLint("SetTextI18n")
    public void displayVCardDept(final long userId, final TextView deptName, final ImageView deptIcon) {
        LogUtil.i(TAG, "ShareLogic::displayVCardDept begin");
        if (AccountManager.getInstance().getCurrentImid() == userId) {
            if (AccountManager.getInstance().getCurrentUser().isCorpUser()) {
                // Only corporate accounts have departments to show; the first entry is used.
                final List<DepartmentEntity> departmentEntities = AccountManager.getInstance().getCurrentUser().getEmployee().parseAndGetDepartmentEntities();
                if (departmentEntities.size() > 0) {
                    deptName.setVisibility(View.VISIBLE);
                    deptName.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                            + departmentEntities.get(0).getDepartmentName());
                }
            }
        } else {
            EmployeeCallback callback = new EmployeeCallback() {
                @Override
                public void onSuccess(final EmployeeEntity employeeEntity) {
                    LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中联系人企业信息成功");
                    if (employeeEntity != null) {

                        HiApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
                                LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::departmentEntities-》" + departmentEntities.toString());
                                if (departmentEntities.size() > 0) {
                                    // For other users the department icon is shown too; the
                                    // current-user branch above shows only the name.
                                    deptIcon.setVisibility(View.VISIBLE);
                                    deptName.setVisibility(View.VISIBLE);
                                    deptName.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                            + departmentEntities.get(0).getDepartmentName());
                                }
                            }
                        });

                    }
                }
            };
            AppNotifyLogic.getInstance().loadEmployee(userId, callback);
        }
    }

    /**
     * Fills a vCard's name, department and corporate icon, but only when the user is not in the
     * local contact list. The current user's own data is read from AccountManager. Others are
     * fetched through ContactLogic, with each view update posted to the UI thread.
     */
    public void displayVCardFriend(final long userId, final TextView vcardFriendName, final TextView vcardFriendDept,
                                   final ImageView vcardFriendIcon, final boolean senderInited) {
        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend begin");
        // Known local contacts are left entirely to the caller; nothing is set here for them.
        if (ContactManager3.getInstance().getContact(userId) == null) {  //本地无该联系人信息
            if (AccountManager.getInstance().getCurrentImid() == userId) {
                HiApplication.getInstance().runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        vcardFriendName.setText(AccountManager.getInstance().getCurrentUser().getDisplayName());
                        if (AccountManager.getInstance().getCurrentUser().isCorpUser()) {
                            final List<DepartmentEntity> departmentEntities = AccountManager.getInstance().getCurrentUser().getEmployee().parseAndGetDepartmentEntities();
                            if (departmentEntities.size() > 0) {
                                vcardFriendDept.setVisibility(View.VISIBLE);
                                vcardFriendDept.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                        + departmentEntities.get(0).getDepartmentName());
                            }
                        }
                    }
                });
            } else {
                // The binder receives the fetched contact; a null contact changes nothing.
                final ContactBinder binder = new ContactBinder() {
                    @Override
                    public void bindContact(final Contact2 friend) {
                        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中非本地联系人成功");
                        if (friend != null) {
                            HiApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The corporate icon shows only when both the contact and the
                                    // current user are corporate.
                                    if (friend.isCorp && AccountManager.getInstance().getCurrentUser().isCorpUser()) {
                                        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::run::显示企业icon");
                                        vcardFriendIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::run::不显示企业icon");
                                        vcardFriendIcon.setVisibility(View.GONE);
                                    }
                                }
                            });
                            // In the corporate case the department is loaded and shown; only the
                            // non-corporate branch below writes the name.
                            if (friend.isCorp && AccountManager.getInstance().getCurrentUser().isCorpUser()) {
                                EmployeeCallback callback = new EmployeeCallback() {
                                    @Override
                                    public void onSuccess(final EmployeeEntity employeeEntity) {
                                        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::获取名片中联系人企业信息成功");
                                        if (employeeEntity != null) {

                                            HiApplication.getInstance().runOnUiThread(new Runnable() {
                                                @SuppressLint("SetTextI18n")
                                                @Override
                                                public void run() {

                                                    final List<DepartmentEntity> departmentEntities = employeeEntity.parseAndGetDepartmentEntities();
                                                    if (departmentEntities.size() > 0) {
                                                        LogUtil.i(TAG, "ShareLogic::displayLeftVCardFriend::onSuccess::run::显示企业信息");
                                                        vcardFriendDept.setVisibility(View.VISIBLE);
                                                        vcardFriendDept.setText(HiApplication.getInstance().getResources().getString(R.string.vcard_group_dept_prefix)
                                                                + departmentEntities.get(0).getDepartmentName());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                AppNotifyLogic.getInstance().loadEmployee(userId, callback);


                            } else {
                                HiApplication.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vcardFriendName.setText(friend.getShowName());
                                    }
                                });
                            }
                        }
                    }
                };

                ContactLogic.getInstance().queryContactForBinder(binder, userId);
            }
        }
    }
}
