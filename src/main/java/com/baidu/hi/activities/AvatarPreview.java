/*
 * Shows a zoomable, screen-wide avatar for the current user, a friend or a group, and offers menus
 * to save it or start SelfAvatarChange. initView reads the "type" extra and an id, then
 * initAvatarImage loads the image and records headName, which later save actions use to find the
 * head file. A tap on the photo or the view, or the back key, closes with a fade; a long press or
 * the bottom button calls showMenu, whose dialog depends on the type and, for groups, on manager
 * rights and group restriction. The handler reacts to UI events by reloading the avatar, closing
 * the screen or showing a notice. mDialog holds the latest dialog so onDestroy can dismiss it.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.FilePathUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.common.ResizeOptions;

import me.relex.photodraweeview.OnPhotoTapListener;
import me.relex.photodraweeview.OnViewTapListener;
import me.relex.photodraweeview.PhotoDraweeView;

/**
 * Class AvatarPreview
 *
 * 头像预览Activity
 */
public class AvatarPreview extends BaseActivity {

    /**
     * Values of the "type" extra. initView reads it with default 0, which matches no case, so
     * nothing loads and showMenu opens nothing.
     */
    public static final int AVATAR_TYPE_ME = 1;
    public static final int AVATAR_TYPE_FRIEND = 2;
    public static final int AVATAR_TYPE_GROUP = 3;

    private static final String TAG = "AvatarPreview";

    private PhotoDraweeView imageLargeAvatar;
    private Button moreOption;

    /**
     * Latest dialog opened by one of the init*Window methods; onDestroy dismisses it if set, and
     * the save menu clears it once an item is chosen.
     */
    Dialog mDialog;

    /**
     * Friend or group id taken from the intent. It stays 0 for AVATAR_TYPE_ME, which loads the
     * current user without it. It is also sent to SelfAvatarChange and compared with event ids in
     * the handler.
     */
    long imid = 0;
    /**
     * Set by initAvatarImage and passed to FilePathUtil.getHeadPath by the save items; it becomes
     * null when a friend is not found.
     */
    String headName = "";

    int type;

    /**
     * Sets the custom navigation bar on the root layout and its colour before the base class
     * finishes post-create work.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.avatar_preview_root);
        setCustomizeColor(0, false);
        super.onPostCreate(savedInstanceState);
    }

    /**
     * 重写onCreate方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is off for this screen, so closing is handled by goBack from taps and the
        // back key.
        setSwipeBackEnable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks for a square decode as wide as the screen, so a 1080-pixel-wide screen gives
     * ResizeOptions(1080, 1080). initView calls it, and the handler calls it again to reload after
     * updates.
     */
    void initAvatarImage() {
        final int size = ScreenMetrics.getInstance().getScreenWidth();
        ResizeOptions fresco_size = new ResizeOptions(size, size);

        switch (type) {
            case AVATAR_TYPE_ME:
                final UserInfo2 selfInfo = AccountManager.getInstance().getCurrentUser();
                headName = selfInfo.headMd5;
                LogUtil.d(TAG, "headName:" + headName);
                // The user's own avatar goes through the friend loader, keyed by headMd5, and
                // headName is that same md5.
                ImageLoader.getInstance().loadFriendAvatarWithSize(selfInfo.headMd5, selfInfo.imid, fresco_size, imageLargeAvatar);
                break;
            case AVATAR_TYPE_FRIEND:
                final Contact2 contact = ContactManager3.getInstance().getContact(imid);
                // An unknown friend yields a null headName and a load with a null md5 and id 0.
                headName = contact != null ? contact.avatarName : null;
                ImageLoader.getInstance().loadFriendAvatarWithSize(contact != null ? contact.getAvatarMd5() : null, contact != null ? contact.getImid() : 0, fresco_size, imageLargeAvatar);
                break;
            case AVATAR_TYPE_GROUP:
            // If the group is not found, headName keeps its old value and no image is requested.
            final Group group = GroupLogic.getInstance().findGroup(imid);
            if (group != null) {
                    headName = Group.normalizeAvatarPath(group.head);
                // For group type 2 the display name goes to the loader; every other type passes
                // null.
                if (group.type == 2) {
                        ImageLoader.getInstance().loadGroupAvatarWithSize(headName, group.getDisplayName(), imid, fresco_size, imageLargeAvatar);
                } else {
                        ImageLoader.getInstance().loadGroupAvatarWithSize(headName, null, imid, fresco_size, imageLargeAvatar);
                }
            }
                break;
            default:
                break;
        }

        // Clearing the rounding params removes any rounding set on the hierarchy, so the preview
        // is drawn square.
        GenericDraweeHierarchy hierarchy = imageLargeAvatar.getHierarchy();
        hierarchy.setRoundingParams(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_avatar_preview;
    }

    @Override
    protected void initView(Context context) {
        imageLargeAvatar = (PhotoDraweeView) findViewById(R.id.image_large_avatar);
        moreOption = (Button) findViewById(R.id.bottom_option_btn);

        // Type and id must be set before initAvatarImage, which switches on them; a group's id
        // comes from the "gid" extra, not "imid".
        type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case AVATAR_TYPE_FRIEND:
                imid = getIntent().getLongExtra("imid", 0);
                break;
            case AVATAR_TYPE_GROUP:
                imid = getIntent().getLongExtra("gid", 0);
                break;
        }

        initAvatarImage();

    }

    /**
     * 初始化参数
     */
    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * 初始化事件监听器
     */
    @Override
    protected void initListener(Context context) {

        moreOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        imageLargeAvatar.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                goBack();
            }
        });

        imageLargeAvatar.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                goBack();
            }
        });

        // A long press opens the same menu as the button. Returning false leaves the long click
        // unconsumed.
        imageLargeAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu();
                return false;
            }
        });
    }

    /**
     * Friends get only the save menu and the current user gets the change menu. A group with a
     * head image gets the change menu or the save menu; a group without one gets the edit menu or
     * nothing. A group that cannot be found gets no menu.
     */
    void showMenu() {
        switch (type) {
            case AVATAR_TYPE_FRIEND:
                initAvatarSaveWindowNewStyle();
                break;
            case AVATAR_TYPE_ME:
                initAvatarChangeWindowNewStyle();
                break;
            case AVATAR_TYPE_GROUP:
                final Group group = GroupLogic.getInstance().findGroup(imid);
                if (group != null) {
                    final boolean isManager = GroupMemberLogic.getInstance().isCurrentUserManager(imid);
                    if (StringUtils2.isNotEmpty(group.head)) {
                        // Managers, or anyone in a group that is not managed, may change the
                        // avatar. Other members may only save it.
                        if (isManager || !group.isRestricted()) {
                            initAvatarChangeWindowNewStyle();
                        } else {
                            initAvatarSaveWindowNewStyle();
                        }
                    } else {
                        // With no head image there is nothing to save, so only people allowed to
                        // change it see a menu, and the edit menu has no save item.
                        if (isManager || !group.isRestricted()) {
                            initAvatarEditWindowNewStyle();
                        }
                    }
                }
                break;
        }
    }

    /**
     * One-item dialog. Position 0 saves the file that getHeadPath resolves from headName, so
     * headName must already be set by initAvatarImage.
     */
    void initAvatarSaveWindowNewStyle() {
        mDialog = DialogManager.getInstance().showListDialog(this, getString(R.string.userinfo_head_photo), new String[] { getResources()
                .getString(R.string.userinfo_head_photo_save_photo) }, new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mDialog = null;
                        switch (position) {
                            case 0:
                                LogUtil.d(TAG, "headName:" + headName);
                                ActivityLauncher.saveImage(FilePathUtil.getHeadPath(headName));
                                break;
                        }
                    }

                });

    }

    /**
     * Positions 0 and 1 open SelfAvatarChange with the "SelfAvatarChange" extra set to 1 or 2, and
     * position 2 saves the image. The order of userinfo_head_photo_edit_array must match these
     * positions.
     */
    void initAvatarChangeWindowNewStyle() {
        String[] nothave = getResources().getStringArray(R.array.userinfo_head_photo_edit_array);
        mDialog = DialogManager.getInstance().showListDialog(this, getString(R.string.userinfo_head_photo), nothave,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Intent takePphotoIntethInput = new Intent(AvatarPreview.this, SelfAvatarChange.class);
                                takePphotoIntethInput.putExtra("SelfAvatarChange", 1);
                                takePphotoIntethInput.putExtra("type", type);
                                takePphotoIntethInput.putExtra("imid", imid);
                                startActivity(takePphotoIntethInput);
                                break;
                            case 1:
                                Intent takePphotoIntethPik = new Intent(AvatarPreview.this, SelfAvatarChange.class);
                                takePphotoIntethPik.putExtra("SelfAvatarChange", 2);
                                takePphotoIntethPik.putExtra("type", type);
                                takePphotoIntethPik.putExtra("imid", imid);
                                startActivity(takePphotoIntethPik);
                                break;
                            case 2:
                                LogUtil.d(TAG, "headName:" + headName);
                                ActivityLauncher.saveImage(FilePathUtil.getHeadPath(headName));
                                break;
                        }

                    }

                });
    }

    /**
     * Same as the change menu without a save item; its handler only covers positions 0 and 1,
     * matching userinfo_head_photo_edit_array2.
     */
    void initAvatarEditWindowNewStyle() {
        String[] nothave = getResources().getStringArray(R.array.userinfo_head_photo_edit_array2);
        mDialog = DialogManager.getInstance().showListDialog(this, getString(R.string.userinfo_head_photo), nothave,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                Intent takePphotoIntethInput = new Intent(AvatarPreview.this, SelfAvatarChange.class);
                                takePphotoIntethInput.putExtra("SelfAvatarChange", 1);
                                takePphotoIntethInput.putExtra("type", type);
                                takePphotoIntethInput.putExtra("imid", imid);
                                startActivity(takePphotoIntethInput);
                                break;
                            case 1:
                                Intent takePphotoIntethPik = new Intent(AvatarPreview.this, SelfAvatarChange.class);
                                takePphotoIntethPik.putExtra("SelfAvatarChange", 2);
                                takePphotoIntethPik.putExtra("type", type);
                                takePphotoIntethPik.putExtra("imid", imid);
                                startActivity(takePphotoIntethPik);
                                break;
                        }

                    }

                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back press closes the screen through goBack; key repeats and other keys
        // go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Dismissing an open dialog before the activity goes away keeps its window from outliving
        // the activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    void goBack() {
        finish();
        // Called after finish so the closing uses no enter animation and a fade-out exit.
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * initHandler returns this handler. As an anonymous inner class it refers to the activity, and
     * the annotation silences the lint warning about that.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 32:
                    LogUtil.d(TAG, "UIEventCode.PERSONAL_UPDATE_SUCCESS");
                    // Acts only when SelfData.md5Head is set: it copies the value into the current
                    // user, clears it so a repeated event does not apply it again, sends event
                    // 12327 and reloads the image.
                    if (SelfData.md5Head != null) {
                        AccountManager.getInstance().getCurrentUser().headMd5 = SelfData.md5Head;
                        SelfData.md5Head = null;
                        UIEvent.getInstance().sendEvent(12327);
                        initAvatarImage();
                    }
                    break;
                case 36885:
                    LogUtil.d(TAG, "UIEventCode.UPDATE_USER_INFO");
                    initAvatarImage();
                    break;
                case 16409:
                    // This event and the next act only when the friend id they carry equals imid;
                    // for AVATAR_TYPE_ME imid is 0.
                    if (UIEvent.getInstance().getFriendId(msg) == imid) {
                        finish();
                    }
                    break;
                case 4113:
                    if (UIEvent.getInstance().getFriendId(msg) == imid) {
                        initAvatarImage();
                    }
                    break;
                case 66034:
                    // Only arg1 4 is handled. For arg2, 1 does nothing, 2 shows the no-permission
                    // notice and any other value shows the generic failure toast.
                    if (msg.arg1 == 4) {
                        switch (msg.arg2) {
                            case 1:

                                break;
                            case 2:
                                GroupLogic.getInstance().showEditHeadNoPermission(AvatarPreview.this);
                                break;
                            default:
                                ToastUtil.showToast(R.string.op_failed);
                                break;

                        }
                    }
                    break;
            }
        }
    };
}
