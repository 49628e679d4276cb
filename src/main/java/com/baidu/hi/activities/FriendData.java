/*
 * Shows one contact's profile, chosen by the im id passed in the intent, and offers chat, call,
 * add, follow, share, report, block and delete actions from it. Loading goes through DataLoader:
 * loadData fills the shared `friend` field from ContactManager3 and may ask ContactLogic or
 * AppNotifyLogic to fetch more data. loadFinish then renders the contact through showFriendInfo,
 * which picks a display mode, fills the views and rebuilds the click listeners. Server results
 * come back as handler messages and Otto events, and most of them just rerun that load. Follow
 * requests are tracked in followCache, so only replies to requests made on this screen raise a
 * toast.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.menu.VCardMenuBuilder;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeAttrEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.listener.AddFriendListener;
import com.baidu.hi.logic.AvatarManager;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.FollowManager;
import com.baidu.hi.logic.PopupMenuManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.loader.DataLoader;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ActivityLauncher;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.AssistantSettingListener;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.PromptView;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * initView must bind every view field before any loadFinish or handler message reaches the render
 * methods, because those methods use the views without null checks.
 */
public class FriendData extends SelectActivity implements AssistantSettingListener {
    private static final String TAG = "FriendData";
    /**
     * Intent extra key for the contact's im id. initParam reads it as a long and falls back to 0
     * when it is absent.
     */
    public static final String IMID_TAG = "im_id";
    /**
     * Intent extra key naming the entry point. The value is kept in `from`, compared with
     * GLOBAL_SERACH and passed on as the share source.
     */
    public static final String FROM_TAG = "FriendData_from";
    public static final String INFO_TYPE_KEY = "info_type";
    public static final int FRIEND_INFO = 1;
    /**
     * Full load: read the contact, fetch base or extended data when their versions are 0, then
     * rerender the whole screen in loadFinish.
     */
    private static final int LOAD_FRIEND_WITH_CONTACT_QUERY = 200;
    /**
     * Request code for the DeleteFriend screen. A RESULT_OK reply to it closes this screen.
     */
    private static final int REQUEST_DELETE = 101;
    /** 从本地cache中读取数据 */
    private static final int LOAD_FRIEND_FROM_LOACL = 201;

    /**
     * Display modes returned by getCharacterStatus and switched on by initUIMode. NO_DB means no
     * stored contact and FRIEND means employeeType is 1. CORP_STRANGER is a non-friend in the
     * user's own corp, and NORMAL_STRANGER is any other non-friend. The value 2 is not used.
     */
    private static final int CHARACTERSTATUS_NO_DB = 0;
    private static final int CHARACTERSTATUS_FRIEND = 1;
    private static final int CHARACTERSTATUS_CORP_STRANGER = 3;
    private static final int CHARACTERSTATUS_NORMAL_STRANGER = 4;

    /**
     * Value of the FROM_TAG extra that makes initParam call KickOutUtil.markGlobalSearchEntry.
     */
    private static final String GLOBAL_SERACH = "global_search";
    /**
     * Current contact, or null when ContactManager3 holds none for imid. loadData and message
     * 16386 write it, and the render and click paths read it, many of them checking for null
     * first.
     */
    Contact2 friend;
    private NaviBar naviBar;
    private TextView friendPhoneTextView;
    private TextView friendEmailTextView;
    private TextView friendNickNameTextView;
    private SimpleDraweeView chatTitleStatus;
    private TextView friendNameTextView;
    private TextView friendSignTextView;
    private TextView friendSeatTextView;
    private TextView friendGenderTextView;
    private ImageView friendSexImg;
    private SimpleDraweeView headerImageView;
    private ImageView friendFollowImageView;

    private LinearLayout friendDeptView;
    private View friendSeatView;
    private View friendSeatViewIn;

    private LinearLayout callButton;
    private LinearLayout chatButton;
    private View friendNameView;
    private View friendNameViewIn;
    private View friendPhoneView;
    private View friendPhoneViewLay;
    private View friendEmailView;
    private View friendEmailViewLay;
    private View friendSignView;
    private View friendSignViewIn;
    private LinearLayout addContactButton;

    private View duYearContainer;
    private LinearLayout duMedalsContainer;

    /**
     * Container that showCorpInfo clears and refills with one inflated row per extra employee
     * attribute.
     */
    private LinearLayout friendUnkownView;
    ImageView friendNickNameEditImageView;
    private String from = "";
    private final AvatarManager logic = AvatarManager.getInstance();
    /**
     * Id of the shown contact, taken from the IMID_TAG extra. It stays 0 until initParam runs.
     * Every load, message filter and action keys on it.
     */
    long imid = 0;
    /**
     * Name passed in the intent. Only showNoDbBaseInfo displays it, for contacts with no stored
     * record.
     */
    private String name = "";
    Context context;
    /**
     * getCharacterStatus sets this to true when the contact's corp matches the user's, and nothing
     * here sets it back to false. Stranger menus offer Share only when it is true.
     */
    boolean isEmployee = false;
    /**
     * Ids whose follow or unfollow request was sent from this screen and whose result has not
     * arrived yet. Message 10496 removes the id and shows a result toast only when that removal
     * succeeds, so results of requests made elsewhere stay silent.
     */
    final Set<Long> followCache = new HashSet<>();
    /**
     * Tip shown after a successful follow. It is kept so that onDestroy can release it.
     */
    private PromptView followPrompt;
    /**
     * Medals parsed from a later GetEmployeeEvent. When non-null they replace the contact's own
     * medals in showEntryMedals.
     */
    private List<MedalsEntity> newMedals = null;

    @Override
    public void loadData(int loadType) {
        switch (loadType) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY:
                friend = ContactManager3.getInstance().getContact(imid);
                if (friend == null) {
                    ContactManager3.getInstance().deleteContact(imid);
                }
                if (friend != null) {
                    if (friend.getBaseVersion() == 0) {
                        ContactLogic.getInstance().fetchSecondFriendsById(imid);
                    }
                    if (friend.getExtVersion() == 0) {
                        ContactLogic.getInstance().fetchThirdFriendsById(imid);
                    }
                    // Reread so that `friend` holds the record as stored after the fetch calls.
                    friend = ContactManager3.getInstance().getContact(imid);
                }
                break;
            case LOAD_FRIEND_FROM_LOACL:
                friend = ContactManager3.getInstance().getContact(imid);
                break;
            default:
                break;
        }
        // Departments are drawn by showCorpInfo. A same-corp contact whose department list is null
        // or empty makes AppNotifyLogic fetch its staff info; this applies to both load types.
        if (friend != null) {
            if (EappManager.getInstance().isSameCorp(friend.getCorpId()) &&
                    (friend.getDepartments() == null || friend.getDepartments().size() == 0)) {
                AppNotifyLogic.getInstance().fetchStaffInfo(imid);
            }
        }
    }

    @Override
    public void loadFinish(int loadType) {
        switch (loadType) {
            case LOAD_FRIEND_WITH_CONTACT_QUERY:
                showFriendInfo();
                break;
            case LOAD_FRIEND_FROM_LOACL:
                if (friend != null) {
                    friendNickNameTextView.setText(friend.getNickName());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a finished
     * activity reachable. Messages that arrive after it has been collected are dropped.
     */
    private static class FriendDataHandler extends Handler {
        final WeakReference<FriendData> dataRef;
        FriendDataHandler(final FriendData data) {
            this.dataRef = new WeakReference<>(data);
        }

        @Override
        public void handleMessage(final Message msg) {
            final FriendData data = dataRef.get();
            if (data != null) {
                data.doUIEventHandler(msg);
            }
        }
    }

    /**
     * initHandler returns this handler, so the base class routes this screen's UI event messages
     * to doUIEventHandler.
     */
    private final FriendDataHandler handler = new FriendDataHandler(this);

    @SuppressWarnings("IfStatementWithTooManyBranches")
    void doUIEventHandler(final Message msg) {
        switch (msg.what) {
            // Only the presence icon is refreshed, from the `friend` already loaded. No reload
            // happens.
            case 26:
                showFriendIsOnline();
                break;
            // These codes, like 12307 below, reload the contact through initFriend.
            case 100:
                initFriend();
                break;
            case 4101:
            case 4372:
            case 4377:
                initFriend();
                break;
            case 4102:
                ToastUtil.showToast(R.string.personal_data_contact_error);
                break;
            case 4374:
            case 4375:
            case 36886:
            case 69636:
                // These codes call DataLoader directly, which is the same full reload as
                // initFriend.
                DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
                break;
            case 10496:
                // msg.obj must be a Long here; the cast unboxes it and throws if it is null. A
                // userId of 0 is accepted as well as the shown contact's id.
                long userId = (long)msg.obj;
                if(userId == 0 || userId == imid){
                    // remove returns true only for ids that addAndRemoveFollow put into
                    // followCache, so only those replies produce a toast. An arg1 of -2 picks the
                    // limit message, any other negative value picks the failure message, and zero
                    // or more means success.
                    if(followCache.remove(userId)){

                        if(msg.arg1 == -2){
                            // 超过上限
                            ToastUtil.showToast(R.string.follow_upper_limit);
                        }else if(msg.arg1 < 0){
                            // 其他错误
                            ToastUtil.showToast(R.string.follow_setting_toast_failure);
                        }else{
                            // 成功
                            ToastUtil.showToast(R.string.follow_setting_toast_success);
                            // After a successful follow, a tip is anchored to the follow icon for
                            // 6000 ms. Tapping it opens FollowSettingActivity for imid.
                            if (FollowManager.getInstance().isFollowed(userId)) {
                                String promptText = getString(R.string.follow_set_prompt);
                                SpannableStringBuilder spannableString = new SpannableStringBuilder(promptText);
                                // Text after the first comma is coloured. For example, for a
                                // prompt of length 19 with the comma at index 8, the span covers 9
                                // to 19. A prompt without a comma, or one that ends with the
                                // comma, stays plain.
                                int splitPosition = promptText.indexOf(",");
                                if (splitPosition >= 0 && splitPosition < promptText.length() - 1) {
                                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.s_3)),
                                        splitPosition + 1,promptText.length(),
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                                followPrompt = new PromptView(this)
                                    .setContent(spannableString)
                                    .setOnClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            final Intent intent = new Intent(FriendData.this, FollowSettingActivity.class);
                                            intent.putExtra("KEY_USER_ID", imid);
                                            startActivity(intent);
                                        }
                                    })
                                    .setDuration(6000L);
                                followPrompt.show(friendFollowImageView, Gravity.TOP | Gravity.END, 10, 0);
                            }
                        }
                    }
                    // Runs for every reply about 0 or imid, whether a toast was shown or not, so
                    // the icon matches FollowManager's current state. isFriendOrEmployee
                    // recomputes the mode and may set isEmployee.
                    showFollow4Friends(isFriendOrEmployee());
                }
                break;
            case 12306:
                // Acts only when the id carried by the message equals the shown contact.
                final long otherDeviceFriendId = UIEvent.getInstance().getFriendId(msg);
                if (imid == otherDeviceFriendId) {
                    initFriend();
                }
                break;
            case 12307:
                initFriend();
                break;
            case 12562:
                // Only block or unblock results for the contact on show produce a toast. Nothing
                // is shown while friend is not loaded.
                if (friend != null && friend.imId == (Long)(msg.obj)) {
                    processBlockingResult(msg.arg1 == 1);
                }
                break;
            case 12800:
                // Second result code, handled exactly like 12562, with an arg1 of 1 taken as
                // success.
                if (friend != null && friend.imId == (Long)(msg.obj)) {
                    processBlockingResult(msg.arg1 == 1);
                }
                break;
            case 16386:
                // Refreshes the stored contact and requests missing base or extended data, but
                // does not rerender. The views update only when another message or event starts a
                // load.
                friend = ContactManager3.getInstance().refreshContact(imid);
                if (friend != null) {
                    if (friend.getBaseVersion() == 0) {
                        ContactLogic.getInstance().fetchSecondFriendsById(imid);
                    }
                    if (friend.getExtVersion() == 0) {
                        ContactLogic.getInstance().fetchThirdFriendsById(imid);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by block result messages and by processBlacklist when offline. true picks the success
     * tip.
     */
    private void processBlockingResult(boolean isSuccess) {
        ToastUtil.showToast(isSuccess ? R.string.blacklist_op_success_tip : R.string.blacklist_op_fail_tip);
    }

    private void initFriend() {
        // Full reload. This activity is passed as both the context and the callback target.
        DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        HiApplication.getEventBus().register(this);
        AppNotifyLogic.getInstance().registerNotify(imid);
    }

    @Override
    protected void onDestroy() {
        HiApplication.getEventBus().unregister(this);
        if (followPrompt != null) {
            followPrompt.release();
        }
        super.onDestroy();
        PopupMenuManager.getInstance().release();
    }

    @Subscribe
    public void onGetEmployeeEvent(final GetEmployeeEvent event) {
        if (event == null || (!EappManager.getInstance().isEappEnabled())) {
            return;
        }

        if (event.getEmployee() == null || event.getEmployee().getUid() != imid) {
            return;
        }

        if (event.getEmployee().getMedals() != null &&
                event.getEmployee().getMedals().length() > 0 &&
                medalsEntityList != null &&
                !JSON.toJSONString(medalsEntityList).equals(event.getEmployee().getMedals()) &&
                event.getEmployee().getUid() == imid) {
            newMedals = JSON.parseArray(event.getEmployee().getMedals(), MedalsEntity.class);
        }

        DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * A null view is ignored. Input that StringUtils2.isNull reports shows the placeholder "--".
     * Otherwise the text is written only when it differs from what is on screen, which spares a
     * setText and its relayout.
     */
    private void setTextView(final TextView textView, final String str) {
        if (textView != null) {
            if (StringUtils2.isNull(str)) {
                textView.setText("--");
            } else {
                final String tempStr = textView.getText() == null ? "" : textView.getText().toString();
                if (!tempStr.equals(str)) {
                    textView.setText(str);
                }
            }
        }
    }

    ///显示好友详细信息
    private void showFriendInfo() {
        // getCharacterStatus runs first and updates isEmployee. initListener runs after the views
        // are filled and rebuilds every click handler against the newly loaded `friend`.
        final int mode = getCharacterStatus();
        initUIMode(mode);
        showFriendIsOnline();
        initListener(this);
    }

    @SuppressWarnings("IfCanBeSwitch")
    private int getCharacterStatus() {
        int mode = CHARACTERSTATUS_FRIEND;
        if (friend == null) {
            mode = CHARACTERSTATUS_NO_DB;
            return mode;
        } else {
            if (friend.employeeType == 1) {//好友
                if (EappManager.getInstance().isSameCorp(friend.getCorpId())) {
                    mode = CHARACTERSTATUS_FRIEND;
                    isEmployee = true;
                } else {
                    mode = CHARACTERSTATUS_FRIEND;
                }
            } else {//非好友
                if (EappManager.getInstance().isSameCorp(friend.getCorpId())) {//同一公司
                    isEmployee = true;
                    mode = CHARACTERSTATUS_CORP_STRANGER;
                } else {//普通用户
                    mode = CHARACTERSTATUS_NORMAL_STRANGER;
                }
            }
        }
        return mode;
    }

    /**
     * Sets which buttons and sections are visible for the mode and fills them. When two calls
     * touch the same view, the later call wins. In the NO_DB branch, showNoDbBaseInfo hides the
     * add button and shows call and chat again, after the lines before it did the opposite.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private void initUIMode(final int mode) {
        // While friend is null, only the CHARACTERSTATUS_NO_DB branch below runs.
        if (friend != null || mode == CHARACTERSTATUS_NO_DB) {
            switch (mode) {
                case CHARACTERSTATUS_FRIEND:
                    addContactButton.setVisibility(View.GONE);
                    showCallAndChatButton(true);
                    naviBar.setForwardVisibility(View.VISIBLE);
                    showBaseInfo();
                    showCorpInfo();
                    // FRIEND and CORP_STRANGER differ only in the add button, the forward menu
                    // visibility and the nickname edit icon. Both show call, chat, corp info and
                    // the follow icon.
                    showFollow4Friends(true);
                    break;
                case CHARACTERSTATUS_CORP_STRANGER:
                    addContactButton.setVisibility(View.VISIBLE);
                    addContactButton.setClickable(true);
                    showCallAndChatButton(true);
                    friendNickNameEditImageView.setVisibility(View.GONE);
                    showBaseInfo();
                    showCorpInfo();
                    showFollow4Friends(true);
                    break;
                case CHARACTERSTATUS_NO_DB:
                    addContactButton.setVisibility(View.VISIBLE);
                    addContactButton.setClickable(true);
                    showCallAndChatButton(false);
                    showNoDbBaseInfo();
                    naviBar.setForwardVisibility(View.GONE);
                    showFollow4Friends(false);
                    break;
                // Only a non-friend from another corp reaches here, and friend is non-null because
                // the mode is not NO_DB. The forward menu is made visible only when employeeType
                // is 0.
                case CHARACTERSTATUS_NORMAL_STRANGER:
                default:
                    addContactButton.setVisibility(View.VISIBLE);
                    addContactButton.setClickable(true);
                    showCallAndChatButton(false);
                    friendNickNameEditImageView.setVisibility(View.GONE);
                    if (friend.employeeType == 0) {
                        naviBar.setForwardVisibility(View.VISIBLE);
                    }
                    showBaseInfo();
                    showCorpInfo();
                    showFollow4Friends(false);
                    break;
            }
        }
    }

    /**
     * A followed contact always shows the followed icon, whatever isShow says, so the user can
     * unfollow. Otherwise isShow decides visibility, and the unfollowed icon is set only when the
     * icon is shown. Callers pass true for friends and same-corp contacts.
     */
    private void showFollow4Friends(final boolean isShow){
        if (FollowManager.getInstance().isFollowed(imid)) {
            friendFollowImageView.setVisibility(View.VISIBLE);
            friendFollowImageView.setImageDrawable(FollowManager.getInstance().getFollowedIcon(this));
        }else{
            if (isShow) {
                if (FollowManager.getInstance().isFollowed(imid)) {
                    friendFollowImageView.setImageDrawable(FollowManager.getInstance().getFollowedIcon(this));
                }else{
                    friendFollowImageView.setImageDrawable(FollowManager.getInstance().getUnfollowIcon(this));
                }
            }
            friendFollowImageView.setVisibility(isShow?View.VISIBLE:View.GONE);
        }

    }

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private void showFriendIsOnline() {
        int imgId = R.drawable.iv_status_offline; //初始化为离线状态
        if (friend == null) {
            return;
        }
        if (ContactLogic.isOnlineFriendId(friend.imId)) {///黑名单显示不在线
            imgId = R.drawable.iv_status_block;
        } else if (!HiApplication.isOnline()) {
            imgId = R.drawable.iv_status_offline;
        } else {//查看好友在线状态
            switch (friend.getStatus()) {
                case 1:
                    imgId = R.drawable.iv_status_online;
                    // Status 1 from client type 4 shows the phone icon instead of the online icon.
                    if (friend.getClientType() == 4) {
                        imgId = R.drawable.iv_status_phone;
                    }
                    break;
                case 4:
                    imgId = R.drawable.iv_status_invisible;
                    break;
                case 2:
                    imgId = R.drawable.iv_status_busy;
                    break;
                case 3:
                    imgId = R.drawable.iv_status_leave;
                    break;
                case 6:
                    // Status 6 shows the offline icon when the contact has presence, a current
                    // user exists and EappManager has loaded; the inner break skips the invalid
                    // icon. Every other status-6 case falls through to the invalid icon.
                    if (friend != null && friend.status == 6) {
                        if (friend.hasPresence) {
                            if (AccountManager.getInstance().getCurrentUser() != null
                                    && EappManager.getInstance().isLoaded()) {
                                imgId = R.drawable.iv_status_offline;
                                break;
                            }
                        }
                    }
                    imgId = R.drawable.iv_status_invalid;
                    break;
                default:
                    imgId = R.drawable.iv_status_offline;
            }
        }
        ImageLoader.getInstance().loadSmallIcon(imgId, chatTitleStatus);
    }

    ///员工资料扩展信息
    private void matchUnkownAttrsInEmployeeInfo(final Contact2 contact) {
        String attrName = "";
        for (final EmployeeAttrEntity item : contact.getEmployeeAttrs()) {
            if (item != null) {
                attrName = item.getName();
                if (!TextUtils.equals(attrName, "工位") && !TextUtils.equals(attrName, "度龄")) {
                    final View tmp = View.inflate(this, R.layout.friend_data_item, null);
                    final View dataUnkownRlay = tmp.findViewById(R.id.friend_dataunkown_rlay);
                    final TextView title = (TextView)tmp.findViewById(R.id.friend_data_unkown_tip);
                    final TextView valueView = (TextView)tmp.findViewById(R.id.friend_data_unkown_text);
                    title.setText(attrName);
                    switch (item.getTp()) {
                        case 3:
                            handleEmailAttr(dataUnkownRlay, valueView, attrName, item.getValue());
                            break;
                        case 2:
                            handlePhoneAttr(dataUnkownRlay, title, valueView, attrName, item.getValues());
                            break;
                        case 4:
                            handleUrlAttr(dataUnkownRlay,valueView, item.getValues());
                            break;
                        default:
                            handleTextOrDefaultAttr(dataUnkownRlay, valueView, attrName, item.getValue());
                            break;
                    }
                    friendUnkownView.addView(tmp);
                }
            }
        }
    }

    /**
     * An empty value still fills the row but gets no listeners. Tapping a non-empty row opens the
     * email menu, whose first item starts a mail intent; a missing mail app or any other failure
     * is logged and shown as a toast. A long press offers copy.
     */
    private void handleEmailAttr(final View dataUnkownRlay, final TextView valueView, final String attrName, final String value) {
        valueView.setText(value);
        if (!TextUtils.isEmpty(value)) {
            dataUnkownRlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    DialogManager.getInstance().showListDialog(FriendData.this, value, getResources().getStringArray(
                            R.array.friend_email_menu_strs), new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                            if (value.length() > 0) {
                                switch (arg2) {
                                    case 0:
                                        try{
                                            ActivityLauncher2.sendEmail(context, value);
                                        } catch (ActivityNotFoundException ex) {
                                            LogUtil.e(TAG, "No Activity found to handle Intent for mailto.");
                                            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                                        } catch (Exception ex) {
                                            LogUtil.e(TAG, "Send mail intent exceptions.");
                                            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            });
            dataUnkownRlay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    showCopyDialog(FriendData.this, attrName, value);
                    return false;
                }
            });
        }
    }

    /**
     * Joins the value parts with " - ", adding the separator only when the next part is non-empty.
     * For example, {"010", "1234", ""} shows "010 - 1234", and removing the separators gives
     * "0101234", the text that is dialled and copied. A null array leaves the row with only the
     * title the caller set. One specific attribute name is replaced by the landline label from
     * resources.
     */
    private void handlePhoneAttr(final View dataUnkownRlay, final TextView title, final TextView valueView, String attrName, final String[] arrValue) {
        final StringBuilder builder =  new StringBuilder();
        if( arrValue != null){
            for(int index = 0; index < arrValue.length; index ++) {
                builder.append(arrValue[index]).append(index != arrValue.length - 1 && StringUtils2.isNotEmpty(arrValue[index + 1])?" - ":"");
            }
            if (TextUtils.equals(attrName, "座机")) {//修改名称展示
                attrName = getString(R.string.landline_phone_tip2);
            }
            title.setText(attrName);
            valueView.setText(builder.toString());
            valueView.setTextColor(getResources().getColor(R.color.c_11));
            final String phoneText=builder.toString().replaceAll(" - ", "");
            // The tap dialog gets the joined number both as its title and as the number to dial.
            // The other contact fields are read from `friend` when the row is tapped.
            dataUnkownRlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (friend != null) {
                        showPhoneDialog(FriendData.this, phoneText, friend.getNickName(), friend.getOrgName(), friend.getEmail(),
                                friend.getPhone(), phoneText);
                    }
                }
            });
            final String phoneTitle=attrName;
            dataUnkownRlay.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    showCopyDialog(FriendData.this, phoneTitle, phoneText);
                    return false;
                }
            });
        }
    }

    /**
     * Expects {label, url}. An empty url part falls back to a fixed default address, and an empty
     * label shows the url itself. An array shorter than two leaves the value text unset and the
     * row without a tap action. Tapping opens showUrlDialog with the url as both title and target.
     */
    private void handleUrlAttr(final View dataUnkownRlay, final TextView valueView, String[] arrValue){
        if(arrValue != null && arrValue.length > 1){
            final String url = StringUtils2.isNotEmpty(arrValue[1])?arrValue[1]:"http://www.portal.example";
            valueView.setText(StringUtils2.isNotEmpty(arrValue[0])?arrValue[0]:url);
            valueView.setTextColor(getResources().getColor(R.color.c_11));
            dataUnkownRlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showUrlDialog(context, url, url);
                }
            });
        }
    }

    /**
     * Shows the raw value. A long press offers copy only when the value is non-empty. The row has
     * no tap action.
     */
    private void handleTextOrDefaultAttr(final View dataUnkownRlay, final TextView valueView, final String attrName, final String value) {
        valueView.setText(value);
        dataUnkownRlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (!TextUtils.isEmpty(value)) {
                    showCopyDialog(FriendData.this, attrName, value);
                }
                return false;
            }
        });
    }

    ///显示度龄信息
    private void showEntryPeriod(final Contact2 contact) {
        // Hidden by default. It is shown only when ContactManager3.formatEntryPeriod returns
        // non-empty text for the attributes at the current server time. The text goes into
        // friendGenderTextView, which initView binds to the entry-period text view despite its
        // name.
        duYearContainer.setVisibility(View.GONE);
        if (contact.getEmployeeAttrs() != null && contact.getEmployeeAttrs().size() > 0) {
            final String result = ContactManager3.formatEntryPeriod(contact.getEmployeeAttrs(), this,
                    ServerTimeLogic.getInstance().getServerTime());
            if (!TextUtils.isEmpty(result)) {
                setTextView(friendGenderTextView, result);
                duYearContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    ///显示勋章信息
    List<MedalsEntity> medalsEntityList;

    /**
     * Clears and hides the medal row, then draws one square icon per name from
     * ContactManager3.getMedalNames. Each icon is sized by R.dimen.px_45, and all icons share one
     * LayoutParams. Clicking icon i opens MedalsData with the whole list as JSON, i as the start
     * item, and a screenshot taken at click time as a byte array.
     */
    private void showEntryMedals(final Contact2 contact){
        duMedalsContainer.removeAllViews();
        duMedalsContainer.setVisibility(View.GONE);
        if (this.newMedals == null) {
            medalsEntityList = contact.getMedals();
        } else {
            medalsEntityList = this.newMedals;
        }
        if (medalsEntityList != null && medalsEntityList.size() > 0) {
            List<String> medalUrlArray = ContactManager3.getMedalNames(medalsEntityList);
            final int width = getResources().getDimensionPixelSize(R.dimen.px_45);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
            for(int i = 0; i < medalUrlArray.size(); i ++){
                SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);
                simpleDraweeView.setLayoutParams(layoutParams);
                simpleDraweeView.setPadding(0,15,30,15);
                duMedalsContainer.addView(simpleDraweeView);
                final int finalI = i;
                simpleDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String medalsString = JSON.toJSONString(medalsEntityList);
                        Intent intent = new Intent(FriendData.this, MedalsData.class);
                        intent.putExtra("medals", medalsString);
                        intent.putExtra("medals_current_item", finalI);
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("bitmap", ActivityLauncher.captureScreen(FriendData.this));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                ImageLoader.getInstance().loadMedalIcon(medalUrlArray.get(i),simpleDraweeView);
            }
            duMedalsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps 1 to the man string, 2 to the woman string and any other value to the none string. The
     * result is a string resource id.
     */
    private int showGender(final int gender) {
        int g = 0;
        switch (gender) {
            case 1:
                g = R.string.personal_data_man;
                break;
            case 2:
                g = R.string.personal_data_woman;
                break;
            default:
                g = R.string.personal_data_none;
                break;
        }
        return g;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //更新本地数据
        DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_FROM_LOACL, FriendData.this);
        switch (requestCode) {
            case REQUEST_DELETE:
                if (resultCode == RESULT_OK) {
                    naviBar.setForwardVisibility(View.GONE);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.friend_data;
    }

    @Override
    protected void initView(final Context context) {
        naviBar = (NaviBar)findViewById(R.id.navibar_layout);
        headerImageView = (SimpleDraweeView)findViewById(R.id.friend_data_head_img);
        chatButton = (LinearLayout)findViewById(R.id.chat_btn);
        friendNickNameEditImageView = (ImageView)findViewById(R.id.friend_data_head_info_edit);
        friendFollowImageView = (ImageView) findViewById(R.id.friend_data_head_follow);
        friendNickNameTextView = (TextView)findViewById(R.id.friend_data_nickname);
        chatTitleStatus = (SimpleDraweeView)findViewById(R.id.chat_title_status);
        friendNameTextView = (TextView)findViewById(R.id.friend_data_name_text);
        friendSignTextView = (TextView)findViewById(R.id.friend_data_sign_text);
        friendGenderTextView = (TextView)findViewById(R.id.friend_data_du_year_text);
        friendSexImg = (ImageView) findViewById(R.id.friend_data_sex_img);
        friendPhoneTextView = (TextView)findViewById(R.id.friend_data_phone_text);
        friendEmailTextView = (TextView)findViewById(R.id.friend_data_email_text);
        friendSeatTextView = (TextView) findViewById(R.id.friend_data_seat_text);

        addContactButton = (LinearLayout)findViewById(R.id.add_contact);
        callButton = (LinearLayout)findViewById(R.id.voice_btn);

        friendSignView = findViewById(R.id.friend_data_sign);
        friendSignViewIn = findViewById(R.id.friend_data_sign_in);
        friendNameView = findViewById(R.id.friend_data_name);
        friendNameViewIn = findViewById(R.id.friend_data_name_in);
        friendPhoneView = findViewById(R.id.friend_data_phone);
        friendPhoneViewLay = findViewById(R.id.friend_data_phone_lay);
        friendEmailView = findViewById(R.id.friend_data_email);
        friendEmailViewLay = findViewById(R.id.friend_data_email_lay);
        friendDeptView = (LinearLayout)findViewById(R.id.friend_data_dept);
        friendSeatView = findViewById(R.id.friend_data_seat);
        friendSeatViewIn = findViewById(R.id.friend_data_seat_in);
        duYearContainer = findViewById(R.id.du_year_container);
        duMedalsContainer = (LinearLayout) findViewById(R.id.du_medals_container);
        friendUnkownView = (LinearLayout)findViewById(R.id.friend_data_unkown);
    }

    @Override
    protected void initParam(final Context context) {
        imid = getIntent().getLongExtra(IMID_TAG, 0);
        name = getIntent().getStringExtra("name");
        from = getIntent().getStringExtra(FROM_TAG);
        if (GLOBAL_SERACH.equals(from)) {
            KickOutUtil.markGlobalSearchEntry();
        }
        DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    /**
     * True for FRIEND and CORP_STRANGER. It recomputes the mode from `friend`, so it also updates
     * isEmployee.
     */
    private boolean isFriendOrEmployee(){
        final int characterStatus = getCharacterStatus();
        return characterStatus == CHARACTERSTATUS_FRIEND || characterStatus == CHARACTERSTATUS_CORP_STRANGER;
    }

    @Override
    protected void initListener(final Context context) {

        //个性签名只能复制
        friendSignViewIn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final String copyText;
                if(friend != null){
                    copyText = friend.signature;
                    if(!TextUtils.isEmpty(copyText)){
                        showCopyDialog(FriendData.this, getResources().getString(R.string.sign_tip), copyText);
                    }
                }
                return false;
            }
        });
        //百度号只能复制
        friendNameViewIn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final String copyText ;
                if(friend != null){
                    copyText = friend.baiduId;
                    if(!TextUtils.isEmpty(copyText)){
                        showCopyDialog(FriendData.this, getResources().getString(R.string.name_tip), copyText);
                    }
                }
                return false;
            }
        });
        // 查看头像
        headerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(FriendData.this, AvatarPreview.class);
                intent.putExtra("type", 2);
                intent.putExtra("imid", imid);
                startActivity(intent);
                FriendData.this.overridePendingTransition(R.anim.fade_in, 0);
            }
        });

        friendFollowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                addAndRemoveFollow(imid);
            }
        });

        // isStranger covers both no-record contacts and non-friends from another corp. The menus
        // use it to choose between the stranger layout and the full one.
        final int mode = getCharacterStatus();
        isStranger = (mode == CHARACTERSTATUS_NO_DB || mode == CHARACTERSTATUS_NORMAL_STRANGER);
        isFriend = (mode == CHARACTERSTATUS_FRIEND);

        if (friend != null && friend.getPhone() != null && friend.getPhone().length() > 0) {
            naviBar.setForwardListener(new View.OnClickListener() {//右上角菜单
                @Override
                public void onClick(final View v) {
                    onForwardClickListener(v);
                }
            });
            //拨打电话
            friendPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (friend != null) {
                        showMobileDialog(FriendData.this, friend.getPhone(), friend.getNickName(), friend.getOrgName(),
                                friend.getEmail(), friend.getPhone(), friend.getCorpName());
                    }
                }
            });
            friendPhoneView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (friend != null) {
                        showCopyDialog(FriendData.this, getResources().getString(R.string.phone_tip), friend.getPhone());
                    }
                    return true;
                }
            });
        } else {
            friendPhoneView.setOnClickListener(null);
            friendPhoneView.setOnLongClickListener(null);
            naviBar.setForwardListener(new View.OnClickListener() {//右上角菜单
                @Override
                public void onClick(final View v) {
                    onForwardClickListener2(v);
                }
            });
        }
        //发邮件
        if (friend == null || TextUtils.isEmpty(friend.getEmail())) {
            friendEmailView.setOnClickListener(null);
            friendEmailView.setOnLongClickListener(null);
        } else {
            friendEmailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    onMailClick();
                }
            });
            friendEmailView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    if (friend != null && !TextUtils.isEmpty(friend.getEmail())) {
                        showCopyDialog(FriendData.this, getResources().getString(R.string.email_tip), friend.getEmail());
                    }
                    return true;
                }
            });
        }

        // Finishes every Chat activity in the base class's `activities` list before starting a new
        // one for imid, so an older chat screen in that list is closed first.
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // 如果有其他chat activity 直接finish
                for (final Activity activity : activities) {
                    if (activity instanceof Chat) {
                        activity.finish();
                    }
                }
                IntentUtil.startActivity(FriendData.this, Chat.class, "chatUserImid", imid);
            }
        });
        friendNickNameEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                editName();
            }
        });
        friendNickNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The nickname itself is tappable only while the edit icon is visible. initUIMode
                // hides that icon for both kinds of stranger.
                if (friendNickNameEditImageView.getVisibility() == View.VISIBLE) {
                    editName();
                }
            }
        });
        // 添加好友
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onAddContactButtonClick();
            }
        });
        /**
         * 语音 电话 按钮
         */
        callButton.setOnClickListener(new View.OnClickListener() {
            // ClickThrottle drops rapid repeat taps. VoiceUtils.prepareCall calls back onDone, and
            // only then is the call handed to DeviceLinkageManager for imid.
            @Override
            public void onClick(View v) {
                if (ClickThrottle.of(FriendData.class).isAllowed()) {
                    VoiceUtils.prepareCall(FriendData.this, new VoiceUtils.DoneCallback() {
                        @Override
                        public void onDone() {
                            DeviceLinkageManager.getInstance().linkageCall(imid, context);
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the listener through a static field of SendValidateMsg rather than the intent, then
     * opens that screen with the contact's account and im id. A successful add calls
     * mAddFriendListener, which reloads this screen.
     */
    void sendValidateMsg(Contact2 contact) {
        SendValidateMsg.addFriendListener = mAddFriendListener ;
        IntentUtil.startActivity(FriendData.this, SendValidateMsg.class, "account", contact.baiduId, "imid", contact.imId);
    }

    private final AddFriendListener mAddFriendListener = new AddFriendListener() {
        @Override
        public void onAddFriend() {
            DataLoader.getInstance().load(FriendData.this, LOAD_FRIEND_WITH_CONTACT_QUERY, FriendData.this);
        }
    };

    /**
     * Set in initListener from the current mode and read by both forward menus.
     */
    boolean isStranger = false;
    boolean isFriend = false;
    /**
     * Menu item 0 opens the url in the in-app web activity and also passes it as the type extra.
     * Item 1 copies the url and shows a toast. Nothing happens for an empty url.
     */
    void showUrlDialog(Context context, final String title, final String url){
        DialogManager.getInstance().showListDialog(context, title, getResources().getStringArray(R.array.url_strs),
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(!TextUtils.isEmpty(url)){
                            switch (position){
                                case 0:
                                    Intent intentHiApp = new Intent(FriendData.this, HiAppActivity_.class);
                                    intentHiApp.putExtra("hi_app_url", url);
                                    intentHiApp.putExtra("hiAppKey", "-1");
                                    intentHiApp.putExtra("is_root", true);
                                    intentHiApp.putExtra("title", title);
                                    intentHiApp.putExtra("type", url);
                                    startActivity(intentHiApp);
                                    break;
                                case 1:
                                    ClipboardUtil.copyText(context, url);
                                    Toast.makeText(FriendData.this, R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Shows the email menu only when the contact has an email. The email is checked again at
     * selection time because a reload may have replaced `friend` while the dialog was open. Item 0
     * starts a mail intent; failures are logged and shown as a toast.
     */
    void onMailClick() {
        if(friend != null && !TextUtils.isEmpty(friend.getEmail())){
            DialogManager.getInstance().showListDialog(FriendData.this, friend.getEmail(), getResources().getStringArray(
                    R.array.friend_email_menu_strs), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                    if (friend != null && friend.getEmail() != null && friend.getEmail().length() > 0) {
                        switch (arg2) {
                            case 0:
                                try{
                                    ActivityLauncher2.sendEmail(FriendData.this, friend.getEmail());
                                } catch (ActivityNotFoundException ex) {
                                    LogUtil.e(TAG, "NoActivityFound to handle Intent for mailto.");
                                    ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                                } catch (Exception ex) {
                                    LogUtil.e(TAG, "Send mail intent exceptions.");
                                    ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the contact from ContactManager3 again instead of using `friend`, so nothing happens
     * when no record exists. A contact that is not addable gets a toast. If
     * ContactLogic.isOnlineFriendId reports the id, a confirm dialog comes first and only its
     * right button sends the request. Otherwise the validation screen opens directly.
     */
    void onAddContactButtonClick(){
        final Contact2 target = ContactManager3.getInstance().getContact(imid);
        if (target != null) {
            if (target.isNotAddable()) {
                ToastUtil.showToast(R.string.not_add);
            } else if (ContactLogic.isOnlineFriendId(target.imId)) {
                ///显示对方在你的黑名单，请确认是否要添加到'常用联系人列表'及从'黑名单'中删除？
                DialogManager.getInstance().showConfirmDialog(FriendData.this, getString(R.string.add_friend),
                        getString(R.string.add_black_friend_note),
                        getString(R.string.add_black_friend_left_btn), getString(R.string.add_black_friend_right_btn),
                        new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                sendValidateMsg(target);
                                return true;
                            }
                        });
            } else {
                sendValidateMsg(target);
            }
        }
    }

    /**
     * Builds the menu used when the contact has a phone. Strangers get report, a block item unless
     * excluded, share only when isEmployee, and export. Others get report, a block item unless
     * excluded, share and export, plus delete for friends. With friend null the menu is empty.
     */
    void onForwardClickListener(View v){
        final VCardMenuBuilder builder = new VCardMenuBuilder(context);
        if (friend != null) {
            if (isStranger) {
                builder.addReport();

                if (!friend.isExcluded()) {
                    setBlacklistMenuItem(builder, friend.imId);
                }

                if (isEmployee) {
                    builder.addShare();
                }

                builder.addExport();
            } else {
                if (!friend.isExcluded()) {
                    builder.addReport();
                    setBlacklistMenuItem(builder, friend.imId);
                    builder.addShare().addExport();
                } else {
                    builder.addReport().addShare().addExport();
                }

                if (isFriend) {
                    builder.addDeleteFriend();
                }
            }
        }
        // ids is captured so that a row position maps back to the builder's item id. The switch
        // acts on that id, not on the position.
        final Integer[] ids = builder.getIds();
        PopupMenuManager.getInstance().showPopupMenu(R.id.friend_data_root, v, this, builder.getTitles(), builder.getIconIds(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                switch (ids[position]) {
                    // Saves name, org, email, phone and corp to the system contacts, or shows a
                    // toast when the phone is empty.
                    case 4:
                        if (friend != null && friend.getPhone() != null && friend.getPhone().length() > 0) {
                            try{
                                ToastUtil.saveToContacts(FriendData.this, friend.getNickName(), friend.getNickName(), friend.getOrgName(),
                                        friend.getEmail(), friend.getPhone(), friend.getCorpName());
                            } catch (ActivityNotFoundException ex) {
                                LogUtil.e(TAG, "No Activity found to handle Intent.");
                                ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                            } catch (Exception ex) {
                                LogUtil.e(TAG, "Send save contacts request intent exceptions.");
                                ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
                            }

                        } else {
                            Toast.makeText(FriendData.this, R.string.phone_is_null, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 3:
                        // Deleting is refused with a toast while the contact is in the current
                        // call, as operateForbbidenByCall judges. Otherwise DeleteFriend opens
                        // with REQUEST_DELETE so that onActivityResult can close this screen.
                        if(friend != null){
                            if (operateForbbidenByCall(friend)) {
                                ToastUtil.showToast(HiApplication.context.getString(R.string.error_send_audio_msg));
                                return;
                            }
                            final Intent deleteIntent = new Intent(FriendData.this, DeleteFriend.class);
                            deleteIntent.putExtra("imId", friend.imId);
                            orignalStartActivityForResult(deleteIntent, REQUEST_DELETE);
                        }
                        break;
                    case 6:
                        report();
                        break;
                    case 9:
                        if(friend != null){
                            processBlacklist(friend.imId);
                        }
                        break;
                    case 0:
                        share();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Menu for contacts without a phone. It has the same items as onForwardClickListener minus
     * export, and it offers share to non-strangers whether or not they are excluded. Ids 9 and 10
     * both toggle the block state.
     */
    void onForwardClickListener2(View v){
        final VCardMenuBuilder builder = new VCardMenuBuilder(context);
        if (friend != null) {
            if (isStranger) {
                builder.addReport();
                if (!friend.isExcluded()) {
                    setBlacklistMenuItem(builder, friend.imId);
                }

                if (isEmployee) {
                    builder.addShare();
                }
            } else {// 普通用户
                builder.addReport();
                if (!friend.isExcluded()) {
                    setBlacklistMenuItem(builder,friend.imId);
                }

                builder.addShare();

                if (isFriend) {
                    builder.addDeleteFriend();
                }
            }
        }
        final Integer[] ids = builder.getIds();
        PopupMenuManager.getInstance().showPopupMenu(R.id.friend_data_root, v, this, builder.getTitles(), builder.getIconIds(), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                switch (ids[position]) {
                    case 3:
                        if(friend != null){
                            if (operateForbbidenByCall(friend)) {
                                ToastUtil.showToast(HiApplication.context.getString(R.string.error_send_audio_msg));
                                return;
                            }
                            final Intent deleteIntent = new Intent(FriendData.this, DeleteFriend.class);
                            deleteIntent.putExtra("imId", friend.imId);
                            orignalStartActivityForResult(deleteIntent, REQUEST_DELETE);
                        }
                        break;
                    case 6:
                        report();
                        break;
                    case 9:
                        processBlacklist(friend.imId);
                        break;
                    case 10:
                        if(friend != null){
                            processBlacklist(friend.imId);
                        }
                        break;
                    case 0:
                        share();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Offers the add-to-blacklist item unless ContactLogic.isOnlineFriendId reports the id, in
     * which case it offers the remove item. processBlacklist uses the same test to choose between
     * block and unblock.
     */
    void setBlacklistMenuItem(VCardMenuBuilder builder, long imId) {
        if (!ContactLogic.isOnlineFriendId(imId)) {
            builder.addToBlacklist();
        } else {
            builder.removeFromBlacklist();
        }
    }

    /**
     * 显示复制对话框
     */
    void showCopyDialog(Context context, final String dialogTitle, final String copyText) {
        DialogManager.getInstance().showListDialog(context, dialogTitle,
                getResources().getStringArray(R.array.copy_strs), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!TextUtils.isEmpty(copyText)) {
                            switch (position) {
                                case 0:
                                    ClipboardUtil.copyText(context, copyText);
                                    Toast.makeText(FriendData.this, R.string.qr_diaplay_copy_success, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Calls CallHandler.startSystemCall before opening the dialer. ActivityNotFoundException and
     * any other exception are both caught, logged with different messages and shown as the same
     * toast.
     */
    void invokeSystemCall(final String phone) {
        try{
            CallHandler.getInstance().startSystemCall();
            ActivityLauncher2.dialPhone(FriendData.this, phone);
        } catch (ActivityNotFoundException ex) {
            LogUtil.e(TAG, "No Activity found to handle Intent for tel.");
            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
        } catch (Exception ex) {
            LogUtil.e(TAG, "Send tel request intent exceptions.");
            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
        }
    }

    /**
     * Opens the SMS app for the number with an empty body. Failures are logged and shown as a
     * toast, in the same way as calls.
     */
    private void invokeSystemSms(final String phone) {
        try{
            ActivityLauncher2.sendSms(FriendData.this, phone, "");
        } catch (ActivityNotFoundException ex) {
            LogUtil.e(TAG, "No Activity found to handle Intent for smsto.");
            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
        } catch (Exception ex) {
            LogUtil.e(TAG, "Send smsto request intent exceptions.");
            ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
        }
    }

    /**
     * An empty phone only shows a toast. Otherwise the nickname fills both name fields of the
     * contact insert.
     */
    void importToSystemContacts(final String nickName, final String orgName, final String email, final String phone, final String corpName) {
        if (!TextUtils.isEmpty(phone)) {
            try{
                ToastUtil.saveToContacts(this, nickName, nickName, orgName, email, phone, corpName);
            } catch (ActivityNotFoundException ex) {
                LogUtil.e(TAG, "No Activity found to handle Intent.");
                ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
            } catch (Exception ex) {
                LogUtil.e(TAG, "Send save contacts request intent exceptions.");
                ToastUtil.showToast(getString(R.string.send_intent_not_found_activity));
            }
        } else {
            Toast.makeText(FriendData.this, R.string.phone_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item 0 dials and item 1 imports to system contacts; with an empty phone neither item does
     * anything. The phone is also the dialog title.
     */
    void showMobileDialog(Context context, final String phone, final String nickName, final String orgName, final String email, final String phoneNumber, final String corpName) {
        final String[] strs = getResources().getStringArray(R.array.friend_mobile_menu_strs);
        DialogManager.getInstance().showListDialog(context, phone, strs,new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                if (phone != null && phone.length() > 0) {
                    switch (arg2) {
                        case 0:
                            invokeSystemCall(phone);
                            break;
                        case 1:
                            importToSystemContacts(nickName, orgName, email, phoneNumber, corpName);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Only item 0, dial, acts; the other menu entries do nothing.
     */
    void showPhoneDialog(Context context, final String phone, final String name, final String orgName,
                         final String email, final String phone2, final String phoneText) {
        final String[] strs = this.getResources().getStringArray(R.array.friend_phone_menu_strs);
        DialogManager.getInstance().showListDialog(context, phone, strs,new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1, final int arg2, final long arg3) {
                if (phone != null && phone.length() > 0) {
                    switch (arg2) {
                        case 0:
                            invokeSystemCall(phone);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(final int direction) {
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * Opens PersonalDataEdit with type 12, the contact id and the trimmed nickname, or an empty
     * string when the nickname is blank. Request code 0 makes onActivityResult run the local
     * reload, which refreshes the nickname.
     */
    void editName() {
        if (friend != null) {
            final Intent intentname = new Intent(this, PersonalDataEdit.class);
            intentname.putExtra("type", 12);
            intentname.putExtra("im_id", friend.imId);
            if (StringUtils2.isNotBlank(friend.nickname)) {
                intentname.putExtra("nickname", friend.nickname.trim());
            } else {
                intentname.putExtra("nickname", "");
            }
            startActivityForResult(intentname, 0);
        }
    }

    /**
     * Builds the report page url from the reported id, type 1, the URI-encoded display name, the
     * current user's id and canSetBlack 0, then opens it in the in-app web activity. root_path is
     * the url up to its last "//", followed by "/". Uri.encode escapes slashes in the name, so
     * that "//" is the one after the scheme.
     */
    void report() {
        if (friend == null) {
            LogUtil.e(TAG, "MessageChooser::report but friend is null.");
            return;
        }

        final String paramSpliter = "&";
        final String initChar = "?";
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://im.portal.example/impeach/template/hiDenounce.html");
        urlBuilder.append(initChar);
        urlBuilder.append("reportedId").append("=").append(friend.getImid())
                .append(paramSpliter)
                .append("type").append("=").append(1)
                .append(paramSpliter)
                .append("name").append("=").append(Uri.encode(friend.getDisplayName()))
                .append(paramSpliter)
                .append("imid").append("=").append(AccountManager.getInstance().getCurrentImid())
                .append(paramSpliter)
                .append("canSetBlack").append("=").append(0);
        final String url = urlBuilder.toString();
        LogUtil.d(TAG, "MessageChooser::start report url: " + url);
        final Intent intent = new Intent(FriendData.this, HiAppActivity_.class);
        intent.putExtra("hi_app_url", url);
        intent.putExtra("is_root", true);
        final int index = url.lastIndexOf("//");
        intent.putExtra("root_path", url.substring(0, index == -1 ? url.length() : index) + "/");
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    /**
     * The device network and NetworkManager must both report a connection; otherwise the failure
     * toast shows at once. When connected, no toast is shown here; doUIEventHandler shows one when
     * a block result message for this contact arrives.
     */
    void processBlacklist(final long imId) {
        if(NetworkUtil.isConnected() && NetworkManager.getInstance().isConnected()){
            if (ContactLogic.isOnlineFriendId(imId)) {
                //取消黑名单设置
                ContactLogic.getInstance().unblockContact(imId);
            } else {
                ContactLogic.getInstance().blockContact(imId);
            }
            return;
        }
        processBlockingResult(false);
    }

    /**
     * Builds a vCard share. A null or empty title becomes "", the name parts fill the first and
     * second parts when present, and imId is sent as the param unless it is -1. ShareLogic lets
     * the user pick targets and reports back to shareSuccessHandler.
     */
    void share() {
        if (friend != null) {
            final ShareContent content = new ShareContent();
            content.setPlatform("android");
            String title = friend.title;
            if (title == null || title.length() == 0) {
                title = "";
            }
            content.setTitle(title);
            content.setSubject(friend.baiduId);
            final String[] names = friend.getNameParts();
            if (names != null) {
                content.setFirstPart(names[0]);
                content.setSecondPart(names[1]);
            }
            content.setUrl("www.portal.example");
            content.setContentType(ContentType.VCARDFRIEND);
            if (friend.imId != -1) {
                content.param = "" + friend.imId;
            }
            content.sourceFrom = from;
            content.displayName = friend.getDisplayName();
            ShareLogic.getInstance().selectSendTargetAndRecord(this, content, shareSuccessHandler, null, false);
        }
    }

    /**
     * Weakly held handler, like FriendDataHandler, so a pending share reply does not keep this
     * activity reachable.
     */
    private final Handler shareSuccessHandler = new ShareSuccessHandler(this);

    private static class ShareSuccessHandler extends Handler {
        private final WeakReference<FriendData> dataRef;

        ShareSuccessHandler(final FriendData data) {
            this.dataRef = new WeakReference<>(data);
        }
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final FriendData data = dataRef.get();
            if (data != null) {
                data.handleShareSuccessMessage(msg);
            }
        }
    }

    /**
     * Only what == 200 shows the sent toast; other messages are ignored.
     */
    void handleShareSuccessMessage(final Message msg) {
        if (msg.what == 200) {
            Toast.makeText(this, getString(R.string.sendok), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the contact takes part in the current call. For a call that is not double, any
     * member with a matching imid counts; for a double call, only the main member does. Without a
     * call the result is false.
     */
    boolean operateForbbidenByCall(final Contact2 membrId) {
        boolean isForbidden = false;
        final CallSession call = InCallPresenter.getInstance().getCall();
        if (call != null) {
            if (!call.isDouble()) {
                for (final ConferenceMember tmpMembr : call.getMembers()) {
                    if (tmpMembr.imid == membrId.imId) {
                        isForbidden = true;
                        return isForbidden;
                    }
                }
            } else {
                if (call.getMainMember().imid == membrId.imId) {
                    isForbidden = true;
                    return isForbidden;
                }
            }
        }
        return false;
    }

    /**
     * The chat and call buttons always change visibility together.
     */
    private void showCallAndChatButton(boolean isShow) {
        if (isShow){
            chatButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
        }else{
            chatButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
        }
    }

    ///无拓展信息
    private void showNoDbBaseInfo(){
        if (StringUtils2.isNotBlank(name)) {
            setTextView(friendNameTextView, name);
            friendNameView.setVisibility(View.VISIBLE);
        } else {
            friendNameView.setVisibility(View.GONE);
        }
        //显示名字
        final String showName = name;
        if (StringUtils2.isNotBlank(showName)) {
            setTextView(friendNickNameTextView, showName);
            friendNickNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendNickNameTextView.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().loadSmallIcon(R.drawable.iv_status_offline, chatTitleStatus);
        friendGenderTextView.setVisibility(View.GONE);
        friendSignView.setVisibility(View.GONE);
        friendPhoneView.setVisibility(View.GONE);
        friendPhoneViewLay.setVisibility(View.GONE);
        friendEmailView.setVisibility(View.GONE);
        friendEmailViewLay.setVisibility(View.GONE);
        addContactButton.setVisibility(View.GONE);
        showCallAndChatButton(true);
    }

    ///显示基础资料
    private void showBaseInfo() {
        if (friend != null) {
            //显示名字
            final String showName = friend.getNickName();
            if (StringUtils2.isNotBlank(showName)) {
                setTextView(friendNickNameTextView, showName);
                friendNickNameTextView.setVisibility(View.VISIBLE);
            } else {
                friendNickNameTextView.setVisibility(View.GONE);
            }
            int userDataGenderDrawble = 0;
            switch (friend.gender) {
                case 1:
                    userDataGenderDrawble = R.drawable.friend_data_sex_male;
                    friendSexImg.setImageResource(userDataGenderDrawble);
                    friendSexImg.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    userDataGenderDrawble = R.drawable.friend_data_sex_female;
                    friendSexImg.setImageResource(userDataGenderDrawble);
                    friendSexImg.setVisibility(View.VISIBLE);
                    break;
                default:
                    friendSexImg.setVisibility(View.GONE);
                    break;
            }

            if (StringUtils2.isNotBlank(friend.signature)) {
                setTextView(friendSignTextView, friend.signature);
                friendSignView.setVisibility(View.VISIBLE);
            } else {
                friendSignView.setVisibility(View.GONE);
            }

            if (StringUtils2.isNotBlank(friend.baiduId)) {
                setTextView(friendNameTextView, friend.baiduId);
                friendNameView.setVisibility(View.VISIBLE);
            } else {
                friendNameView.setVisibility(View.GONE);
            }
            LogUtil.i("NullP", ":" + headerImageView);
            //加载头像
            final int width = getResources().getDimensionPixelSize(R.dimen.hw_2);
            ImageLoader.getInstance().loadFriendAvatarWithSize(friend.avatarUrl, friend.imId,
                    new ResizeOptions(width, width), headerImageView);
            final RoundingParams roundingParams = headerImageView.getHierarchy().getRoundingParams();
            if (roundingParams != null) {
                roundingParams.setBorder(-1, getResources().getDimension(R.dimen.px_3));
            }
        }
    }

    //显示企业资料
    private void showCorpInfo() {
        if (friend != null) {
            showEntryMedals(friend);
            //显示手机
            String showPhone = friend.getPhone();
            if (StringUtils2.isNotBlank(showPhone)){
                setTextView(friendPhoneTextView, showPhone);
                friendPhoneView.setVisibility(View.VISIBLE);
                friendPhoneViewLay.setVisibility(View.VISIBLE);
            } else {
                friendPhoneView.setVisibility(View.GONE);
                friendPhoneViewLay.setVisibility(View.GONE);
            }

            //显示邮箱
            String showEmail = friend.getEmail();
            if (StringUtils2.isNotBlank(showEmail)) {
                setTextView(friendEmailTextView, showEmail);
                friendEmailView.setVisibility(View.VISIBLE);
                friendEmailViewLay.setVisibility(View.VISIBLE);
            } else {
                friendEmailView.setVisibility(View.GONE);
                friendEmailViewLay.setVisibility(View.GONE);
            }

            //显示部门
            if (friend.getDepartments() != null && friend.getDepartments().size() > 0) {
                friendDeptView.setVisibility(View.VISIBLE);
                friendDeptView.removeAllViews();
                View tmp;
                for (DepartmentEntity department : friend.getDepartments()) {
                    if (department != null) {
                        tmp = View.inflate(this, R.layout.friend_data_item, null);
                        final View dataUnkownRlay = tmp.findViewById(R.id.friend_dataunkown_rlay);
                        final TextView title = (TextView)tmp.findViewById(R.id.friend_data_unkown_tip);
                        final TextView valueView = (TextView)tmp.findViewById(R.id.friend_data_unkown_text);
                        title.setText(R.string.dept_tip);
                        valueView.setText(department.getDepartmentName());
                        final String deptName=department.getDepartmentName();
                        dataUnkownRlay.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View view) {
                                if (!TextUtils.isEmpty(deptName)) {
                                    showCopyDialog(FriendData.this, getResources().getString(R.string.dept_tip), deptName);
                                }
                                return false;
                            }
                        });
                        friendDeptView.addView(tmp);
                    }
                }
            } else {
                friendDeptView.setVisibility(View.GONE);
            }
            //显示度龄信息
            showEntryPeriod(friend);
            //显示工位信息
            if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {
                // Stops at the first attribute that has the seat name and a non-empty value. Each
                // attribute checked before it hides the row, so the row ends up visible only if
                // such an attribute exists.
                friendSeatView.setVisibility(View.GONE);
                for (final EmployeeAttrEntity emp : friend.getEmployeeAttrs()) {
                    if (TextUtils.equals(emp.getName(), "工位") && StringUtils2.isNotEmpty(emp.getValue())) {
                        final String name = emp.getValue();
                        setTextView(friendSeatTextView, name);
                        friendSeatView.setVisibility(View.VISIBLE);
                        friendSeatViewIn.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(final View view) {
                                showCopyDialog(FriendData.this, getResources().getString(R.string.seat_tip), name);
                                return false;
                            }
                        });
                        break;
                    } else {
                        friendSeatView.setVisibility(View.GONE);
                    }
                }
            } else {
                friendSeatView.setVisibility(View.GONE);
            }
            //显示拓展信息
            if (friend.getEmployeeAttrs() != null && friend.getEmployeeAttrs().size() > 0) {
                friendUnkownView.setVisibility(View.VISIBLE);
                friendUnkownView.removeAllViews();
                matchUnkownAttrsInEmployeeInfo(friend);
            } else {
                friendUnkownView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing without a network. For a followed user, the confirm dialog's right button sends
     * the removal; otherwise the add is sent at once. Either way the id goes into followCache so
     * that the 10496 reply can show a toast. When the user follows nobody yet, a hint shows only
     * if the stored preference is non-zero, and the preference is reset to 0 before it is shown.
     */
    @UiThread
    void addAndRemoveFollow(final long userId) {
        if (NetworkUtil.isConnected()) {
            if (FollowManager.getInstance().isFollowed(userId)) {
                DialogManager.getInstance().showConfirmDialog(null, getString(R.string.follow_remove_hint),
                        getString(R.string.cancel),
                        getString(R.string.ok), new DialogManager.DialogCallback() {
                            @Override
                            public boolean leftLogic() {
                                return true;
                            }

                            @Override
                            public boolean rightLogic() {
                                FollowManager.getInstance().removeFromList(Command.ListType.FOLLOW_PERSON, userId);
                                followCache.add(userId);
                                return true;
                            }
                        });
            }else{
                if(FollowManager.getInstance().getFollows().isEmpty()){
                    // 如果一个关注都没有
                    final int hasShown = PreferenceUtil.getInt("key_notification_follow_first_hint", 0);
                    if(hasShown != 0){
                        PreferenceUtil.putInt("key_notification_follow_first_hint", 0);
                        // 只显示一次
                        DialogManager.getInstance().showAlertDialog(getString(R.string.follow_user_first_hint_title),getString(R.string.follow_user_first_hint),getString(R.string.ok), null);
                    }

                }
                FollowManager.getInstance().addToList(Command.ListType.FOLLOW_PERSON, userId);
                followCache.add(userId);
            }
        }
    }
}
