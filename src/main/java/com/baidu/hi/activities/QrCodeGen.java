/*
 * Builds and shows a shareable QR code card for a person, a group, a public account, a department
 * or a company, chosen by the "type" and "imid" intent extras. initParam reads those extras, sets
 * the title and starts a DataLoader job. The job's loadData step works out the QR content, the
 * display name and the backing object. Its loadFinish step sizes the code, prepares a scaled,
 * rounded avatar in drawHeader, shortens the content URL and asks a QrService for the code bitmap.
 * That bitmap returns through mUiHandler to drawQRCode, which draws the card and keeps it in
 * tempBitmap for the forward button to save or share. Fields such as content, name, mObject,
 * corpId, headBitmap, scale and smallerDimension carry state between these steps, so drawHeader
 * must run before the code is drawn.
 */
package com.baidu.hi.activities;


import com.baidu.hi.utils.AppUtil;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.QrCodeHandler;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.openapis.caller.QrBitmapResult;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.BitmapUtils;
import com.baidu.hi.utils.FilePathUtil;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.HeadIconUtil;
import com.baidu.hi.utils.ImageCompressResult;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QrCodeGen extends SelectActivity {

    private static final String TAG = "QrCodeGen";
    private NaviBar naviBar;
    private ImageView qrCodeGenImage;
    /**
     * Screen density, set in loadFinish just before drawHeader runs. It multiplies every dp-style
     * offset: the 50 or 65 margin in drawHeader and the padding, radius and text offsets in
     * drawQRCode.
     */
    float scale;
    /**
     * Name drawn beside the avatar. It starts empty so that drawQRCode can still measure it when
     * no object was found. drawQRCode writes the shortened, possibly ellipsized text back into
     * this field.
     */
    String name = "";
    /**
     * Last composed card. shareQrCodeToFriend and saveQrCodeToAlbum read it. drawQRCode recycles
     * the previous card before replacing it, and onDestroy recycles the current one.
     */
    private Bitmap tempBitmap = null;
    /**
     * 控件数据标识的ID
     */
    private static final int LOAD_OBJ_ID = 0;

    /**
     * 加载得到的联系人、群、公众号或企业对象
     */
    Object mObject = null;

    /**
     * 群、个人辨识ID
     */
    long mChatImid;
    /**
     * 聊天类型：1 个人，2/6 群，7 公众号，643 部门，644 公司
     */
    int mChatType;
    /**
     * 群或讨论组、个人内容信息
     */
    String content;
    /**
     * 公司id
     */
    int corpId = 0;


    /**
     * Loader job for LOAD_OBJ_ID. loadData fills content, name, mObject and corpId, and for
     * company cards also headBitmap. loadFinish then uses those fields to size the code and
     * request it. Both callbacks ignore any other procIndex.
     */
    private final AssistantSettingListener mUITask = new AssistantSettingListener() {

        @Override
        public void loadData(int procIndex) {
            if (procIndex == LOAD_OBJ_ID) {// LOAD_OBJ_ID 表示加载二维码内容和名称
                // Department (643) and company (644) cards do not build content here; their
                // content was already read from the intent in initParam.
                switch (mChatType) {
                    case 1: {// 个人
                        // 我
                        if (mChatImid == AccountManager.getInstance().getCurrentUser().imid) {
                            // For the signed-in user, the content is built from the account held
                            // by AccountManager. mObject stays null, so drawHeader takes its
                            // own-user branch and reads the current user's head.
                            content = QrCodeHandler.getInstance().buildQrContent(mChatType, mChatImid,
                                    AccountManager.getInstance().getCurrentUser().account);
                            name = AccountManager.getInstance().getCurrentUser().getDisplayName();
                        } else {
                            // If the contact is missing, content stays unset and name keeps its
                            // earlier value. mObject is still assigned, so drawHeader can reuse a
                            // found contact without a second lookup.
                            Contact2 contact2 = ContactManager3.getInstance().getContact(mChatImid);
                            if (contact2 != null) {
                                content = QrCodeHandler.getInstance().buildQrContent(mChatType, mChatImid, contact2.baiduId);
                                name = contact2.getShowName();
                            }
                            mObject = contact2;
                        }
                        break;
                    }
                    case 2:
                    case 6: {
                        // 群
                        Group group = GroupLogic.getInstance().getGroup(mChatImid);
                        if (group != null) {
                            // The group name goes into the QR payload, while the card shows
                            // getDisplayName. corpId taken here later decides whether the
                            // enterprise flag is drawn next to the name.
                            content = QrCodeHandler.getInstance().buildQrContent(mChatType, mChatImid, group.name);
                            name = group.getDisplayName();
                            corpId = group.corpId;

                            // Re-reads the group from the database by its id to get a fresher
                            // corpId and to refresh GroupCache. If that read returns null, mObject
                            // becomes null and drawHeader falls back to GroupLogic.getGroup.
                            group = GroupLogic.getInstance().getGroupFromDb(group.id);
                            if (group != null) {
                                corpId = group.corpId;
                                GroupCache.getInstance().putGroup(group);
                            }
                        }
                        mObject = group;
                        break;
                    }
                    case 7: {
                        // 公众号
                        PublicAccount account = PublicAccountLogic.getInstance().getCachedAccount(mChatImid);
                        // Public accounts use the account name as the QR payload and the shown
                        // name as the card title. The cached account is also kept as mObject for
                        // drawHeader.
                        content = QrCodeHandler.getInstance().buildQrContent(mChatType, mChatImid, account.getName());
                        name = account.getShowName();
                        mObject = account;
                        break;
                    }
                    case 643: {
                        // Department cards take their title from the current user's department.
                        mObject = AppNotifyLogic.getInstance().getMyDepartment();
                        name = ((DepartmentEntity) mObject).getDepartmentName();
                        break;
                    }
                    case 644: {
                        //公司门户名称
                        mObject = EappManager.getInstance().getCorpInfo();
                        // Company cards show the corp URL as the name and fetch the logo here,
                        // because drawHeader clears headBitmap for every type except 644.
                        name = ((CorpInfoEntity) mObject).getCorpUrl();
                        try {
                            // The latch with count 1 blocks this loadData call until the download
                            // reports either success or failure. As a result, headBitmap is
                            // already decided when loadFinish runs drawHeader.
                            final CountDownLatch tempCount = new CountDownLatch(1);
                            ImageLoader.getInstance().downloadFile(
                                    ((CorpInfoEntity) mObject).getLogo(), null, new ImageLoader.FileDownloadCallback() {
                                        @Override
                                        public void onSuccessFile(File object) {
                                            headBitmap = BitmapFactory.decodeFile(object.getAbsolutePath());
                                            tempCount.countDown();
                                        }

                                        @Override
                                        public void onFail() {
                                            tempCount.countDown();
                                        }

                                        @Override
                                        public void onProgressChanged(final boolean isLoading, final float progress) {
                                        }
                                    }
                            );
                            tempCount.await();
                        } catch (InterruptedException e) {
                            // An interrupted wait drops the logo, and drawHeader then falls back
                            // to default_corp_logo.
                            headBitmap = null;
                        }
                        break;
                    }
                }
            }

        }

        @Override
        public void loadFinish(int procIndex) {
            // Index 0 is LOAD_OBJ_ID, the only load this screen starts.
            if (procIndex == 0) {
                // 获取屏幕密度并更新UI
                scale = getResources().getDisplayMetrics().density;
                drawHeader();
                try {
                    // The content is shortened first, and the url from the callback is what gets
                    // encoded at smallerDimension pixels. The callback passes url on without
                    // checking success. The finished bitmap is posted to mUiHandler so that
                    // drawQRCode runs on that handler's looper.
                    ShortUrlLogic.getShortUrl(content, new ShortUrlLogic.ShortUrlCallback() {
                        @Override
                        public void onResult(boolean success, String url) {
                            MdcManager.getInstance().getProtocolInterpreter()
                                    .create(QrService.class).encodeAsBitmap(QrCodeGen.this, url, smallerDimension, scale,
                                    new QrBitmapResult() {
                                        @Override
                                        public void onResult(Bitmap qrCodeBitmap) {
                                            // what is left at 0, since handleMessage only looks at
                                            // obj.
                                            Message msg = new Message();
                                            msg.obj = qrCodeBitmap;
                                            mUiHandler.sendMessage(msg);
                                        }
                                    }
                            );
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while starting the request end up here; the user sees
                    // the generation-failure toast.
                    e.printStackTrace();
                    Toast.makeText(QrCodeGen.this, R.string.qr_gen_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * 处理二维码图片生成后发送的消息
     *
     * @param msg msg
     */
    void handleMessage(Message msg) {
        // A message with no bitmap, such as a null encoder result, draws nothing and leaves the
        // image view as it was.
        if (msg != null && msg.obj != null) {
            Bitmap bitmap = (Bitmap) msg.obj;
            if (bitmap != null) {
                drawQRCode(bitmap);
            }
        }

    }

    /**
     * Holds the activity through a WeakReference. A QR result that arrives after the activity has
     * been collected is dropped instead of being drawn.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<QrCodeGen> activityRef;

        WeakHandler(QrCodeGen activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QrCodeGen activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Created with the activity, so QR results are handled on the thread that built this screen.
     */
    final Handler mUiHandler = new WeakHandler(this);

    /**
     * 用户头像、群头像 临时bitmap对象
     */
    Bitmap headBitmap = null;

    @Override
    protected int getLayoutId() {
        return R.layout.qr_code_gen;
    }

    @Override
    protected void initView(Context act) {
        qrCodeGenImage = (ImageView) findViewById(R.id.qr_code_gen_image);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context act) {
        // Both extras default to -1, and either one missing calls finish(). finish() does not
        // return, so the reporting and loader below still run during this call.
        mChatType = getIntent().getIntExtra("type", -1);
        mChatImid = getIntent().getLongExtra("imid", -1);

        if (mChatType == -1 || mChatImid == -1) {
            finish();
        }

        // Every type reports a QR view. Persons and groups also report a type-specific view; the
        // other types only set their title.
        KickOutUtil.reportQrCodeShow(String.valueOf(mChatImid));

        switch (mChatType) {
            case 1: {
                KickOutUtil.reportPersonalQrCodeShow(String.valueOf(mChatImid));
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title));
                break;
            }
            case 2:
            case 6: {
                KickOutUtil.reportGroupQrCodeShow(String.valueOf(mChatImid));
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title_group));
                break;
            }
            case 7: {
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title_public_account));
                break;
            }
            case 643: {
                // Department and company cards carry their payload in the "content" extra and put
                // the more-options icon on the forward button.
                content = getIntent().getStringExtra("content");
                naviBar.setTitle(getResources().getString(R.string.corp_card_qrcode));
                naviBar.setForwardImg(R.drawable.black_more_btn_selector);
                break;
            }
            case 644: {
                content = getIntent().getStringExtra("content");
                naviBar.setTitle(getResources().getString(R.string.corp_card_qrcode));
                naviBar.setForwardImg(R.drawable.black_more_btn_selector);
                break;
            }
        }

        // Starts the load last, once mChatType, mChatImid and any intent content are in place,
        // because loadData and loadFinish read all three.
        DataLoader.getInstance().load(this, LOAD_OBJ_ID, mUITask);
    }

    @Override
    protected Handler initHandler() {
        // No handler is supplied here; QR results travel through mUiHandler instead.
        return null;
    }

    @Override
    protected void initListener(Context act) {
        // Department and company cards open a two-item list offering share and save. Every other
        // type saves straight to the album on tap.
        if (mChatType == 643 || mChatType == 644) {
            naviBar.setForwardListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String[] addMethodStrings = getResources().getStringArray(R.array.staff_invite_by_qrcode);
                    DialogManager.getInstance().showListDialog(QrCodeGen.this, getString(R.string.staff_invite_qrcode), addMethodStrings,
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(
                                        AdapterView<?> parent, View view, int position, long id) {
                                    // Positions follow the order of the staff_invite_by_qrcode
                                    // string array: 0 shares, 1 saves, and any other position is
                                    // ignored.
                                    switch (position) {
                                        case 0: { // 邀请好友
                                            shareQrCodeToFriend();
                                            break;
                                        }
                                        case 1: { // 保存相册
                                            saveQrCodeToAlbum();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            });
        } else {
            naviBar.setForwardListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveQrCodeToAlbum();
                }
            });
        }
    }

    /**
     * Pixel side length requested for the QR bitmap, set by drawHeader. It is the shorter screen
     * side minus 50 dp for person cards or 65 dp for all other types.
     */
    int smallerDimension;

    /**
     * 计算二维码尺寸并准备头像
     */
    void drawHeader() {
        // Expects scale to be set and loadData to be finished. It reads mObject and leaves
        // headBitmap as a rounded icon of headIconSize pixels, or null if mChatType matched no
        // branch.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (manager == null) {
            finish();
        } else {
            Display display = manager.getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);
            int width = outSize.x;
            int height = outSize.y;
            if (width == 0 || height == 0) {
                finish();
            }
            // Keeps the shorter side. On a 1080x1920 screen at scale 3.0, width stays 1080 and a
            // person card gets 1080 - 150 = 930 px.
            if (width >= height) {
                width = height;
            }
            smallerDimension = 0;
            // Only the company logo decoded in loadData survives; every other type starts with no
            // avatar.
            if (mChatType != 644) {
                headBitmap = null;
            }
            int headIconSize = 0;
            if (QrCodeGen.this.mChatType == 644 || QrCodeGen.this.mChatType == 643) {
                // Enterprise cards use a fixed 108 px icon, and all other types use the chat_head
                // dimension.
                headIconSize = 1080/10;
            } else {
                headIconSize = getResources().getDimensionPixelSize(com.baidu.hi.R.dimen.chat_head);
            }
            if (mChatType == 1 && mChatImid == AccountManager.getInstance().getCurrentUser().imid) {
                smallerDimension = (int) (width - 50 * scale);
                String headName = AccountManager.getInstance().getCurrentUser().head;
                String headShortName = "";
                // Head names are split at dots, and only the part before the first dot is checked
                // as a built-in icon. For example, "abc.png" is checked as "abc", and a name with
                // no dot is used whole.
                if (headName != null && headName.length() > 0) {
                    String[] str = headName.split("\\.");
                    if (str.length >= 1) {
                        headShortName = str[0];
                    }
                }
                // Built-in heads come from app resources. Custom heads are decoded from the local
                // head cache at icon size in RGB_565, but only if the file exists.
                if (HeadIconUtil.isSystemHead(headShortName)) {
                    Integer integer = HeadIconUtil.getResourceId(headShortName);
                    headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(integer))
                            .getBitmap();
                } else {
                    String headPath = FilePathUtil.getHeadPath(headName);
                    File file = new File(headPath);
                    if (file.exists()) {
                        headBitmap = ActivityLauncher.decodeBitmap(headPath, headIconSize, Bitmap.Config.RGB_565);
                    }
                }
                if (headBitmap == null) {// 默认头像
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
                }
            } else if (mChatType == 1 && mChatImid != AccountManager.getInstance().getCurrentUser().imid) {
                smallerDimension = (int) (width - 50 * scale);
                Contact2 contact2 = null;
                // Reuses the contact stored by loadData, and queries ContactManager3 again only
                // when none was stored.
                if (mObject != null) {
                    contact2 = (Contact2) mObject;
                }
                if (contact2 == null) {
                    // 朋友
                    contact2 = ContactManager3.getInstance().getContact(mChatImid);
                }
                // 头像
                if (contact2 != null) {
                    String headName = contact2.head;
                    String headShortName = "";
                    if (headName != null && headName.length() > 0) {
                        String[] str = headName.split("\\.");
                        if (str.length >= 1) {
                            headShortName = str[0];
                        }
                    }

                    if (HeadIconUtil.isSystemHead(headShortName)) {
                        Integer integer = HeadIconUtil.getResourceId(headShortName);
                        headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(integer))
                                .getBitmap();
                    } else {
                        String headPath = FilePathUtil.getHeadPath(headName);
                        File file = new File(headPath);
                        if (file.exists()) {
                            headBitmap = ActivityLauncher.decodeBitmap(headPath, headIconSize, Bitmap.Config.RGB_565);
                        }
                    }
                }
                if (headBitmap == null) {// 默认头像
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
                }
            } else if (mChatType == 2 || mChatType == 6) {
                smallerDimension = (int) (width - 65 * scale);
                Group group = null;
                if (mObject != null) {
                    group = (Group) mObject;
                }
                if (group == null) {
                    group = GroupLogic.getInstance().getGroup(mChatImid);
                }
                // 头像
                if (group != null) {
                    corpId = group.corpId;
                    // Group heads are normalized first and then go through the same split and
                    // built-in lookup used for people.
                    String headName = Group.normalizeAvatarPath(group.head);
                    String headShortName = "";
                    if (headName != null && headName.length() > 0) {
                        String[] str = headName.split("\\.");
                        if (str.length >= 1) {
                            headShortName = str[0];
                        }
                    }

                    if (HeadIconUtil.isSystemHead(headShortName)) {
                        Integer integer = HeadIconUtil.getResourceId(headShortName);
                        headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(integer))
                                .getBitmap();
                    } else {
                        String headPath = FilePathUtil.getHeadPath(headName);
                        File file = new File(headPath);
                        if (file.exists()) {
                            headBitmap = ActivityLauncher.decodeBitmap(headPath, headIconSize, Bitmap.Config.RGB_565);
                        }
                    }
                }

                // 默认群头像
                if (headBitmap == null) {
                    // With no image found, a group whose display name is non-empty gets a
                    // generated name avatar of hw_1 size, seeded by the group id. Otherwise it
                    // gets the default group icon.
                    if (null != group) {
                        String groupName = Group.getDisplayName(group.remark, group.name);
                        if (!TextUtils.isEmpty(groupName)) {
                            int size = (int) getResources().getDimension(R.dimen.hw_1);
                            headBitmap = ActivityLauncher.createNameAvatar(group.id, groupName, size, size);
                        } else {
                            headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_group);
                        }

                    } else {
                        headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_group);
                    }
                }
            } else if (mChatType == 7) {
                smallerDimension = (int) (width - 65 * scale);
                // 公众号
                PublicAccount account = null;
                if (mObject != null) {
                    account = (PublicAccount) mObject;
                }
                if (account == null) {
                    account = PublicAccountLogic.getInstance().getCachedAccount(mChatImid);
                }
                // 头像
                if (account != null) {
                    // Public account heads are cached as png files named from the head URL. A
                    // missing file or a failed decode gives the default public-account icon.
                    String headPath = Constant.PUBLIC_ACCOUNT_HEAD_DIR + StringUtils2.toFileName(account.getHeadUrl()) + ".png";
                    File file = new File(headPath);
                    if (file.exists()) {
                        headBitmap = BitmapFactory.decodeFile(headPath);
                    } else {
                        headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_public);
                    }
                } // 默认公众帐号头像

                if (headBitmap == null) {
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_public);
                }
            } else if (mChatType == 643) {
                // 部门，使用公司头像
                smallerDimension = (int) (width - 65 * scale);
                // Department cards use the company head. The md5 of the current user's corp id is
                // looked up first as a built-in head, then as "<md5>.png" in the head cache, and
                // finally falls back to the default online icon.
                String shaString = String.valueOf(AccountManager.getInstance().getCurrentUser().getCorpId());
                shaString = StringUtils2.md5(shaString);
                if (shaString != null) {
                    if (HeadIconUtil.isSystemHead(shaString)) {
                        Integer integer = HeadIconUtil.getResourceId(shaString);
                        headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(integer))
                                .getBitmap();
                    } else {
                        String headName = shaString + ".png";
                        String headPath = FilePathUtil.getHeadPath(headName);
                        File file = new File(headPath);
                        if (file.exists()) {
                            headBitmap = ActivityLauncher.decodeBitmap(headPath, headIconSize,
                                    Bitmap.Config.RGB_565);
                        }
                    }
                }
                if (headBitmap == null) {
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
                }
            } else if (mChatType == 644) {
                //公司门户
                smallerDimension = (int) (width - 65 * scale);
                // Keeps the logo fetched in loadData when the download succeeded.
                if (headBitmap == null) {
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_corp_logo);
                }
            }
            // Scales the chosen image to headIconSize and rounds its corners by half of hw_1. It
            // then recycles the source and the intermediate bitmap, so headBitmap holds only the
            // final icon.
            if (headBitmap != null) {

                int newWidth = headIconSize;
                int newHeight = headIconSize;
                // 计算缩放比例
                float scaleWidth = newWidth / (float) headBitmap.getHeight();
                float scaleHeight = newHeight / (float) headBitmap.getHeight();
                Matrix matrix = new Matrix();
                // For a 216x216 source and headIconSize 108, both factors are 0.5, which gives a
                // 108x108 bitmap.
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap bitmap = Bitmap.createBitmap(headBitmap, 0, 0, headBitmap.getWidth(), headBitmap
                        .getHeight(), matrix, true);

                Bitmap tmpBitmap = ActivityLauncher.toRoundCorner(bitmap,
                        (int) (getResources().getDimension(R.dimen.hw_1) / (2.0f)));

                if (headBitmap != null) {
                    headBitmap.recycle();
                    headBitmap = null;
                }
                bitmap.recycle();
                headBitmap = tmpBitmap;
            }
        }
    }

    /**
     * Draws the card onto a new ARGB bitmap in this order: a white rounded background, a grey
     * border, the code at (6,6) with the icon centred over it, a divider, then the icon again at
     * the bottom left, followed by the name and a type-specific hint.
     */
    private void drawQRCode(Bitmap content) {
        // The centre icon falls back to the qr_mid drawable when drawHeader prepared no avatar.
        Bitmap tempheadbitmap = headBitmap;
        if (tempheadbitmap == null) {
            tempheadbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_mid);
        }
        if (content != null) {
            if (qrCodeGenImage != null) {
                // Recycles the image view's current drawing cache before drawing a new card.
                Bitmap lastBitmap = qrCodeGenImage.getDrawingCache();
                if (lastBitmap != null) {
                    lastBitmap.recycle();
                }
                Paint paint = new Paint();
                Bitmap newBitmap = null;
                // Padding is 35/3 dp, which is about 35 px at scale 3.0.
                int padding = (int) (35.0f / 3.0f * scale);
                try {
                    // Card size is the code width plus 12, by the code height plus the icon height
                    // plus padding plus 32. With a 930 px code, a 108 px icon and scale 3.0, that
                    // is 942 by about 1105 px.
                    newBitmap = Bitmap.createBitmap(content.getWidth() + 12,
                            content.getHeight() + headBitmap.getHeight()
                                    + padding + 32, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    ToastUtil.releaseMemory();
                    Toast.makeText(this, R.string.qr_gen_fail, Toast.LENGTH_LONG).show();
                    return;
                }
                // Starts fully transparent so the area outside the rounded corners stays
                // see-through.
                newBitmap.eraseColor(0);
                Canvas cv = new Canvas(newBitmap);
                qrCodeGenImage.setImageBitmap(newBitmap);

                if (headBitmap != null) {
                    RectF rect = new RectF();
                    paint.setStyle(Style.FILL_AND_STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    // The rectangle is one pixel smaller than the bitmap on each axis. It is
                    // filled white with a 6 dp corner radius, and the same shape is then stroked
                    // in light grey as the border.
                    rect.set(0.0f, 0.0f, content.getWidth() + 11, content.getHeight() + headBitmap.getHeight()
                            + padding + 31);
                    cv.drawRoundRect(rect, 6 * scale, 6 * scale, paint);
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    rect = new RectF();
                    paint.setStyle(Style.STROKE);
                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(2.0f);
                    rect.set(0.0f, 0.0f, content.getWidth() + 11, content.getHeight() + headBitmap.getHeight()
                            + padding + 31);
                    cv.drawRoundRect(rect, 6 * scale, 6 * scale, paint);
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    // The code sits 6 px in from the top-left corner, which matches the 12 px of
                    // extra width.
                    cv.drawBitmap(content, 6.0f, 6.0f, null);
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    // Places the icon over the middle of the code using integer halves plus 5. For
                    // example, (930 - 108) / 2 + 5 = 416.
                    float bHalfWidth = (float) ((content.getWidth() - tempheadbitmap.getWidth()) / 2) + 5;
                    float bHalfHeight = (float) ((content.getHeight() - tempheadbitmap.getHeight()) / 2) + 5;
                    // Enterprise cards put a white rounded pad behind the centre icon, extending 5
                    // px past it on every side.
                    if (mChatType == 643 || mChatType == 644) {
                        paint.setStyle(Style.FILL);
                        paint.setColor(Color.WHITE);
                        RectF rectf = new RectF(bHalfWidth - 5,
                                bHalfHeight - 5, bHalfWidth + tempheadbitmap.getWidth() + 5,
                                bHalfHeight + tempheadbitmap.getHeight() + 5);
                        //画个圆形矩形
                        cv.drawRoundRect(rectf, 15, 15, paint);
                    }
                    // The centre copy of the icon gets 5 px rounded corners.
                    cv.drawBitmap(ActivityLauncher.toRoundCorner(tempheadbitmap, 5), bHalfWidth, bHalfHeight, null);
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(1.0f);

                    // The divider runs just under the code and is inset by m_4 at both ends.
                    float offset = getResources().getDimension(R.dimen.m_4);

                    cv.drawLine(0.0f + offset, content.getHeight() + 1,
                            content.getWidth() - offset + 12, content.getHeight() + 1, paint);
                    qrCodeGenImage.setImageBitmap(newBitmap);

                    // The same icon is drawn again at the bottom left, one padding in from the
                    // left edge and one padding below the code.
                    cv.drawBitmap(headBitmap, padding, content.getHeight() + padding, null);
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    tempheadbitmap.recycle();
                    paint.setStyle(Style.FILL);
                    paint.setTextSize(getResources().getDimension(R.dimen.f_2));
                    paint.setColor(getResources().getColor(R.color.c_2));
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTypeface(Typeface.SANS_SERIF);
                    paint.setAntiAlias(true);
                    Bitmap bitmap = null;
                    int maxNameWidth;
                    // A positive corpId adds the e_flag icon after the name, so the flag's width
                    // is subtracted from the space available for the name.
                    if (corpId > 0) {
                        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.e_flag_icon);
                        bitmap = drawable.getBitmap();
                        maxNameWidth = content.getWidth() - headBitmap.getWidth() - padding * 3 - drawable.getIntrinsicWidth();
                    } else {
                        maxNameWidth = content.getWidth() - headBitmap.getWidth() - padding * 3;
                    }
                    // Trims the name one character at a time until it fits maxNameWidth. If
                    // anything was cut, it keeps trimming until the name plus "..." fits. For
                    // example, a name only slightly too wide first loses enough characters to fit,
                    // then a few more to make room for the ellipsis.
                    String temp = name;
                    while (paint.measureText(name) > maxNameWidth) {
                        name = name.substring(0, name.length() - 1);
                    }
                    if (name.length() < temp.length()) {
                        temp = name + "...";
                        while (paint.measureText(temp) > maxNameWidth) {
                            name = name.substring(0, name.length() - 1);
                            temp = name + "...";
                        }
                        name = temp;
                    }
                    // The name's baseline is 30 dp below the code's bottom edge, and its left edge
                    // sits after one padding, the icon and another padding.
                    cv.drawText(name, headBitmap.getWidth() + padding + padding, content.getHeight() + 30.0f
                            * scale, paint);
                    int namelen = (int) paint.measureText(name);
                    if (corpId > 0) {
                        // The flag is placed one padding after the drawn name and 1.5 paddings
                        // below the code.
                        cv.drawBitmap(bitmap, namelen + (headBitmap.getWidth() + padding * 3), content.getHeight() + padding * 1.5f, null);
                    }
                    qrCodeGenImage.setImageBitmap(newBitmap);
                    paint.setTextSize(getResources().getDimension(R.dimen.f_3));
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setColor(getResources().getColor(R.color.c_3));
                    paint.setAntiAlias(true);
                    // The hint line sits 20 dp below the name and its wording depends on the type.
                    // Person cards insert an app name chosen by HiApplication.isAppId.
                    if (mChatType == 1) {
                        String appName = HiApplication.getInstance().isAppId("2") ? getString(R.string.title_activity_friend)
                                : AppUtil.getAppName(this);
                        cv.drawText(getString(R.string.qr_gen_scan_p,
                                appName),
                                headBitmap.getWidth() + padding + padding, content.getHeight() + 30.0f
                                        * scale + 20.0f * scale, paint);
                        qrCodeGenImage.setImageBitmap(newBitmap);
                    } else if (mChatType == 2 || mChatType == 6) {
                        cv.drawText(getResources().getString(R.string.qr_gen_scan_g),
                                headBitmap.getWidth() + padding + padding, content.getHeight() + 30.0f
                                        * scale + 20.0f * scale, paint);
                        qrCodeGenImage.setImageBitmap(newBitmap);
                    } else if (mChatType == 7) {
                        cv.drawText(getResources().getString(R.string.qr_gen_scan_pa),
                                headBitmap.getWidth() + padding + padding, content.getHeight() + 30.0f
                                        * scale + 20.0f * scale, paint);
                        qrCodeGenImage.setImageBitmap(newBitmap);
                    } else if (mChatType == 643 || mChatType == 644) {
                        cv.drawText(getResources().getString(R.string.qr_gen_scan_corp),
                                headBitmap.getWidth() + padding + padding, content.getHeight() + 30.0f
                                        * scale + 20.0f * scale, paint);
                        qrCodeGenImage.setImageBitmap(newBitmap);
                    }
                }

                qrCodeGenImage.setImageBitmap(newBitmap);
                // Keeps only the newest card. The code bitmap and the avatar are also recycled
                // here, so every redraw needs a fresh headBitmap from drawHeader.
                if (tempBitmap != null) {
                    tempBitmap.recycle();
                    tempBitmap = null;
                }
                tempBitmap = newBitmap;
                content.recycle();
                if (headBitmap != null) {
                    headBitmap.recycle();
                    headBitmap = null;
                }
            } else {
                // Without an image view, the code bitmap is simply recycled.
                content.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the card bitmap kept for saving and sharing.
        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to dispatchTouchProcess; a right fling reported to checkFling closes
        // the screen.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        switch (direction) {
            case FLING_RIGHT:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 邀请好友 分享
     */
    void shareQrCodeToFriend() {
        // Runs when compression finishes. Only resultCode 1 with a bitmap and a valid md5 forwards
        // anything; other results are only logged.
        final BitmapUtils.CropResultListener listener = new BitmapUtils.CropResultListener() {
            @Override
            public void onResult(int resultCode, ImageCompressResult imageCompressResult) {
                LogUtil.i(TAG, "onOperateFinish->resultCode:" + resultCode);
                switch (resultCode) {
                    case 1: {
                        // 压缩完成 发送图片消息
                        if (imageCompressResult != null && imageCompressResult.bitmap != null
                                && StringUtils2.isMd5Valid(imageCompressResult.md5)) {
                            // The compressed bitmap is not used past this check and is recycled;
                            // the message refers to the image by its md5.
                            imageCompressResult.bitmap.recycle();

                            ChatInformation info = new ChatInformation();
                            // Builds an image message with display type 3 and the md5 as its
                            // thumbnail. A full-size result also stores its large md5 and size in
                            // the local path and receive time fields.
                            info.setDisplayMsgType(3);
                            info.setThumbnailUrl(imageCompressResult.md5);

                            if (imageCompressResult.isFullImage) {
                                info.setLocalPath(imageCompressResult.xlargeMd5);
                                info.setReceiveTime(imageCompressResult.xlargeSize);
                            }
                            List<ChatInformation> list = new ArrayList<ChatInformation>();
                            list.add(info);
                            // 进行图片的转发
                            ChatManager.getInstance().forwardMessages(QrCodeGen.this, list, false, true, true);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
        };

        final Bitmap tempMap = tempBitmap;
        if (tempBitmap != null) {
            // The file name combines the current time with a random number. The card is written as
            // JPEG at quality 100, and then the hashing and compression run on TaskExecutor.
            // Nothing happens before the first card exists or if the save fails.
            final String path = Constant.IMAGE_SAVE_DIR + System.currentTimeMillis() + "-" + Math.random() * 1000 + ".jpg";
            if (ActivityLauncher.saveBitmap(tempMap,
                    path, 100, CompressFormat.JPEG)) {
                final File file = new File(path);
                if (file.exists()) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The compressed copy is named by the md5 of the saved file.
                            String name = FileUtil.getFileMd5(path) + ".jpg";
                            LogUtil.i(TAG, "filename:" + name);
                            BitmapUtils.compressImage(true, file.length(),
                                    false, path, name, listener);
                        }
                    });
                }
            }
        }
    }


    /**
     * Writes the current card as a JPEG under IMAGE_SAVE_DIR and broadcasts a media scan for that
     * file so galleries list it, then shows a toast and reports the save. A failed write shows the
     * save-failure toast, and nothing happens before the first card exists.
     */
    void saveQrCodeToAlbum() {
        if (qrCodeGenImage != null) {
            Bitmap tempMap = tempBitmap;
            if (tempBitmap != null) {
                String path = Constant.IMAGE_SAVE_DIR + System.currentTimeMillis() + "-" + Math.random() * 1000 + ".jpg";
                if (ActivityLauncher.saveBitmap(tempMap,
                        path, 100, CompressFormat.JPEG)) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(path)));
                    sendBroadcast(intent);
                    Toast.makeText(QrCodeGen.this, R.string.qr_gen_save_success, Toast.LENGTH_LONG).show();
                    KickOutUtil.reportQrCodeSave("" + mChatImid);
                } else {
                    Toast.makeText(QrCodeGen.this, R.string.qr_gen_save_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
