/*
 * Runs a single-screen text editor whose mode comes from the integer "type" extra: signature,
 * nickname or friend remark (11, 14, 12), group name plus remark (16), announcement (17),
 * introduction (18), group card (19), topic name (15) or a caller-configured field (20). initParam
 * fills the title, text and cursor, then calls showDifferentView, which sets the length limit in
 * countCharacter, the input filter and the remaining-count label. initParam reads naviBar and the
 * edit fields, so it must run after initView has found them. The forward button cleans the text
 * and sends it to AvatarManager, GroupLogic, GroupMemberLogic or the static OnEditFinishListener,
 * and then stays disabled until a result arrives. Results come back as messages to logicHandler,
 * which shows toasts, re-enables the button and usually finishes; timeouts arrive on the event bus
 * and are turned into the same messages.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.listener.DisplayNameChangeListener;
import com.baidu.hi.logic.AvatarManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 编辑个人信息，签名等等
 */
public class PersonalDataEdit extends BaseActivity {

    /**
     * Keys for intent extras. KEY_EDIT_TYPE selects the mode; a missing or 0 type leaves the
     * screen unfilled, and the forward button then does nothing.
     */
    public static final String KEY_EDIT_TYPE = "type";
    public static final String KEY_EDIT_IM_ID = "im_id";
    public static final String KEY_EDIT_GROUP_ID = "group_id";
    public static final String KEY_EDIT_GROUP_NAME_ENABLE = "edit_group_name_enalbe";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_GROUP_NAME = "group_name";
    public static final String KEY_GROUP_REMARK = "group_remark";
    public static final String KEY_GROUP_ANNOUNCE = "group_announce";
    /**
     * Only startInfoEditor uses this key; it carries the PersonEditEntity parcel for type 20.
     * KEY_TOPIC_NAME supplies the starting text for type 15.
     */
    private static final String KEY_EDIT_CUSTOM_ENTITY = "custom_entity";
    private static final String KEY_TOPIC_NAME = "topic_name";

    private static final String TAG = "PersonalDataEdit";
    //名称， 备注都已经更新成功
    final AtomicBoolean nameRemarkLock = new AtomicBoolean(true);

    NaviBar naviBar;
    //displayName
    EditText editText;
    //remark
    EditText editText2;

    /**
     * The mode read from the intent. initParam, showDifferentView, the forward click, logicHandler
     * and the timeout subscriber all switch on this value.
     */
    int activityType;
    /**
     * countCharacter is the length limit for editText and is set only by showDifferentView, so it
     * stays 0 until that runs. countCharacter2 is the limit for editText2 and is used only by type
     * 16.
     */
    int countCharacter;
    int countCharacter2;
    /**
     * When the intent has no id extra, this defaults to the current user's imid. Messages 100,
     * 12306 and 12366 compare against it to close the screen when that contact goes away.
     */
    long imid;
    /**
     * 0 when the extra is absent; types 17, 18 and 19 send their update only when it is positive,
     * and type 16 sends only inside its positive branch.
     */
    long groupId;
    Context context;
    /**
     * Built only for type 12; it carries imid and the edited remark to updateFriendRemark.
     */
    Contact2 friends;
    //UserInfo2对象
    UserInfo2 personalInfo;

    /**
     * Singleton that sends the nickname, signature and friend-remark updates; its replies come
     * back as messages 32–35.
     */
    final AvatarManager personalInfoLogic = AvatarManager.getInstance();

    /**
     * Remaining-character counters for editText and editText2, refreshed by showDifferentView and
     * by each field's TextWatcher.
     */
    TextView countTextView;
    TextView countTextView2;

    /**
     * Explanation labels above each field; they are made visible only for types 16 and 18.
     */
    private TextView editTips;
    private TextView editTips2;

    /**
     * Set only for type 20, from the parcel extra. It supplies the title, start text, hint, limit
     * and empty-input rules, and its imid is checked by message 16409.
     */
    PersonEditEntity personEditEntity;
    /**
     * Static because the listener cannot travel in the intent: its writeToParcel writes nothing.
     * It is set through PersonEditEntity.setOnEditFinishListener before launch and cleared on
     * success and in onDestroy, so it is shared by every instance.
     */
    static OnEditFinishListener onEditFinishListener;

    /**
     * Static hook that is notified after a nickname (type 14) or signature (type 11) update
     * succeeds, in message 32.
     */
    public static DisplayNameChangeListener displaynameChangeListener = null;

    @Override
    protected void onCreate(Bundle savedState) {
        // Assigned before super.onCreate so the field is already set for anything the base class
        // runs during creation; the handler and dialog code use it.
        context = this;
        super.onCreate(savedState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The custom navigation bar and status bar colour are applied before the base post-create
        // step runs.
        setCustomizeNaviBar(R.id.navibar_layout);
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.personal_data_edit;
    }

    @Override
    protected void initView(Context context) {
        // Only looks up views; initParam later fills them according to the type.
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        // 说明文本
        editTips = (TextView) findViewById(R.id.personal_data_edit_body_tips);
        // 个人名字
        editText = (EditText) findViewById(R.id.personal_data_edit_body_edit);
        // 限制个数统计
        countTextView = (TextView) findViewById(R.id.personal_data_edit_body_count);
        // The second tips, edit and count views belong to the remark block that only type 16 makes
        // visible.
        editTips2 = (TextView) findViewById(R.id.personal_data_edit_body_tips2);
        // 备注
        editText2 = (EditText) findViewById(R.id.personal_data_edit_body_edit2);
        // 限制个数统计
        countTextView2 = (TextView) findViewById(R.id.personal_data_edit_body_count2);
        // 输入法弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void initParam(Context context) {
        // 根据不同的type填充值，并获得对应编辑修改后的值
        Intent intent = getIntent();
        // Type 0, or no type extra, returns before any field is filled, so the screen stays blank.
        activityType = intent.getIntExtra(KEY_EDIT_TYPE, 0);
        if (activityType == 0) {
            return;
        }
        // Read for every non-zero type, even those that ignore one of the two ids.
        imid = intent.getLongExtra(KEY_EDIT_IM_ID, AccountManager.getInstance().getCurrentImid());
        groupId = intent.getLongExtra(KEY_EDIT_GROUP_ID, 0);
        // Most cases set the title, put the text, move the cursor to the end and call
        // showDifferentView with the starting length. Each case expects its string extra to be
        // present, because its length is read directly.
        switch (activityType) {
            case 11:
                // 个人美丽签名
                naviBar.setTitle(getString(R.string.userinfo_signature_title));
                // Signature text; personalInfo below keeps only this one field so the forward
                // click can overwrite it.
                String signature = intent.getStringExtra(KEY_SIGNATURE);
                editText.setText(signature);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, signature.length());
                // A fresh UserInfo2 holding only the edited field; on success, message 32 copies
                // that field into the current user.
                personalInfo = new UserInfo2();
                personalInfo.signature = signature;
                break;
            case 14:
                // 个人昵称，此用户设置的自己的昵称(非别人对该用户的昵称)
                naviBar.setTitle(getString(R.string.personal_title_edit_nickname));
                String nickName = intent.getStringExtra(KEY_NICKNAME);
                editText.setText(nickName);
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, nickName.length());
                // Same pattern as the signature, but for the nickname; message 32 copies
                // personalInfo.nickname into the current user.
                personalInfo = new UserInfo2();
                personalInfo.nickname = nickName;
                editText.setMinLines(1);
                break;
            case 12:
                // 修改备注
                String remarksName = intent.getStringExtra(KEY_NICKNAME);
                // Type 12 reads its starting remark from KEY_NICKNAME, not from a key of its own.
                editText.setText(remarksName);
                //设置输入框中的光标位置
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, remarksName.length());
                // An empty remark gives the "add remarks" title; otherwise the title is "edit
                // remarks".
                if (StringUtils2.isNull(remarksName)) {
                    naviBar.setTitle(getString(R.string.personal_title_add_remarks));
                } else {
                    naviBar.setTitle(getString(R.string.personal_title_edit_remarks));
                }
                // friends.displayName starts as the old remark and is replaced by the edited text
                // when the forward button is pressed.
                friends = new Contact2();
                friends.imId = imid;
                friends.displayName = remarksName;
                break;
            case 16:
                // 群名称  群备注
                nameRemarkLock.getAndSet(false);
                // Hides the divider and shows both tip labels, because this mode stacks two
                // fields.
                findViewById(R.id.divider).setVisibility(View.GONE);
                naviBar.setTitle(getString(R.string.group_name_remark));
                editTips.setVisibility(View.VISIBLE);
                editText.setHint(R.string.input_group_info_hint2);
                String groupName = intent.getStringExtra(KEY_GROUP_NAME);
                editText.setText(groupName);

                editTips2.setVisibility(View.VISIBLE);
                editText2.setHint(R.string.input_group_remark_hint);
                String groupRemark = intent.getStringExtra(KEY_GROUP_REMARK);
                editText2.setText(groupRemark);
                findViewById(R.id.personal_data_edit_body2).setVisibility(View.VISIBLE);
                // Only the name length is passed in; showDifferentView reads the remark length
                // straight from editText2.
                showDifferentView(activityType, groupName.length());
                // The name-edit flag defaults to true. When it is false, the name field is greyed
                // out, cannot take focus, and its counter and clear button are hidden, so only the
                // remark can be changed.
                if (getIntent().getBooleanExtra(KEY_EDIT_GROUP_NAME_ENABLE, true)) {
                    editText.setEnabled(true);
                    editText.requestFocus();
                    editText.setTextColor(getResources().getColor(R.color.c_2_new));
                    //设置输入框中的光标位置
                    editText.setSelection(editText.getText().length());
                    countTextView.setVisibility(View.VISIBLE);
                    findViewById(R.id.personal_data_edit_body_clearall).setVisibility(View.VISIBLE);
                } else {
                    editTips.setText(R.string.input_group_name_cannot_edit);
                    editText.setEnabled(false);
                    editText.setFocusable(false);
                    editText.setTextColor(getResources().getColor(R.color.c_3));
                    countTextView.setVisibility(View.GONE);
                    findViewById(R.id.personal_data_edit_body_clearall).setVisibility(View.GONE);
                    //群名称不让修改，群备注可编辑，故光标设置在群备注
                    editText2.requestFocus();
                    // Puts the cursor at the end of the remark, because the name field cannot take
                    // focus.
                    editText2.setSelection(editText2.getText().length());
                    findViewById(R.id.personal_data_edit_body_clearall).setClickable(false);
                }
                break;
            case 17:
                // 群公告
                naviBar.setTitle(getString(R.string.group_announcement));
                String announce = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(announce);
                //设置输入框中的光标位置
                editText.setSelection(editText.getText().length());
                // For announcements the edit field fills the parent below the divider, which gives
                // the 500-character text a full-height box.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.divider);
                editText.setLayoutParams(params);
                showDifferentView(activityType, announce.length());
                break;
            case 18:
                findViewById(R.id.divider).setVisibility(View.GONE);
                naviBar.setTitle(getString(R.string.group_introduction));
                editTips.setText(R.string.group_introduction_tips);
                editTips.setVisibility(View.VISIBLE);
                // Type 18 (introduction) reads its text from the announce key and sets its own
                // tips text.
                String introduction = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(introduction);
                //设置输入框中的光标位置
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, introduction.length());
                break;
            case 19:
                // 群成员名片
                naviBar.setTitle(getString(R.string.my_group_card));
                // The group card also comes from KEY_GROUP_ANNOUNCE; its newlines become spaces
                // when it is submitted.
                String name = intent.getStringExtra(KEY_GROUP_ANNOUNCE);
                editText.setText(name);
                //设置输入框中的光标位置
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, name.length());
                break;
            case 15:
                // 话题修改
                naviBar.setTitle(getString(R.string.topic_edit_name));
                // Topic name; it gets a 30-character platform LengthFilter and a single minimum
                // line.
                String topicName = intent.getStringExtra(KEY_TOPIC_NAME);
                editText.setText(topicName);
                //设置输入框中的光标位置
                editText.setSelection(editText.getText().length());
                showDifferentView(activityType, topicName.length());
                editText.setMinLines(1);
                break;

            case 20:
                //自定义编辑导航栏界面
                personEditEntity = (PersonEditEntity) getIntent().getParcelableExtra(KEY_EDIT_CUSTOM_ENTITY);
                // With no entity parcel nothing is filled, and countCharacter stays 0.
                if (personEditEntity != null) {
                    naviBar.setTitle(personEditEntity.getTitle());
                    String value = personEditEntity.getDefaultValue();
                    editText.setText(value);
                    editText.setSelection(editText.getText().length());
                    showDifferentView(activityType, value.length());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 用于检测字数
     *
     * @return 合法: TRUE 非法: FALSE
     */
    boolean checkLengthAvail() {
        // Refreshes the counter from editText, then compares the length to countCharacter. On
        // failure it re-enables the forward button itself, so callers only need to show a toast.
        // Example: limit 20 with 21 characters returns false.
        boolean res = true;
        showDifferentView(activityType, editText.getText().length());
        int count = editText.getText().length();
        if (count > countCharacter) {
            naviBar.setForwardEnable(true);
            res = false;
        }
        return res;
    }

    /**
     * 用于检测字数
     *
     * @return 合法: TRUE 非法: FALSE
     */
    boolean checkLengthAvail(EditText editText, int countCharacter) {
        // The counter refresh always uses the editText field (through this), while the check uses
        // the parameters. Type 16 calls it once for the name with countCharacter and once for the
        // remark with countCharacter2.
        boolean res = true;
        showDifferentView(activityType, this.editText.getText().length());
        int count = editText.getText().length();
        if (count > countCharacter) {
            naviBar.setForwardEnable(true);
            res = false;
        }
        return res;
    }

    /**
     * Receives result messages through the base class's initHandler. Every path reaches the
     * setForwardEnable(true) after the outer switch, so the forward button is re-enabled after any
     * message, including ones that finish the screen.
     */
    @SuppressLint("HandlerLeak")
    private final Handler logicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success for a personal-info update. For nickname and signature, the new value is
                // copied into the current user and the static listener is told; the result code is
                // activityType itself, for example 11 for a signature.
                case 32:
                    switch (activityType) {
                        case 14:
                            AccountManager.getInstance().getCurrentUser().nickname = personalInfo.nickname;
                            //通知更新
                            if (displaynameChangeListener != null) {
                                displaynameChangeListener.onNicknameChanged();
                            }
                            break;
                        case 11:
                            // 个人美丽签名
                            AccountManager.getInstance().getCurrentUser().signature = personalInfo.signature;
                            //通知更新
                            if (displaynameChangeListener != null) {
                                displaynameChangeListener.onSignatureChanged();
                            }
                            break;
                        default:
                            break;
                    }
                    setResult(activityType);
                    ToastUtil.showToast(R.string.personal_data_update_succes);
                    finish();
                    break;
                // Failure of a personal-info or remark update; the user may retry.
                case 33:
                case 35:
                    ToastUtil.showToast(R.string.personal_data_toast_fail);
                    naviBar.setForwardEnable(true);
                    break;
                // Remark update succeeded; the result code is fixed at 12, the remark type.
                case 34:
                    setResult(12);
                    ToastUtil.showToast(R.string.personal_data_update_success_note);
                    finish();
                    break;
                case 65:
                    ToastUtil.showToast(R.string.chat_net_null);
                    break;
                case 38:
                    ToastUtil.showToast(R.string.chat_net_fail);
                    break;
                // Closes the editor only when arg1 matches the edited contact. It returns to
                // MainActivity and sets ChatViewState.state to 1 first.
                case 100:
                case 12306:
                    if (msg.arg1 == imid) {
                        ToastUtil.showToast(R.string.chat_friend_removed);
                        IntentUtil.startActivity(context, MainActivity.class);
                        ChatViewState.state = 1;
                        finish();
                    }
                    break;
                // obj carries the contact id as a Long; a null obj is ignored.
                case 12366:
                    if (msg.obj != null) {
                        final long friendId = (Long) msg.obj;
                        if (friendId == imid) {
                            finish();
                        }
                    }
                    break;
                case 12367:
                    ToastUtil.showToast(R.string.topic_edit_name_fail);
                    break;
                case 12370:
                    ToastUtil.showToast(R.string.topic_edit_name_timeout);
                    break;
                // Closes when the event id is the edited group, or the imid of the type-20 entity.
                case 16409:
                    final long id = UIEvent.getInstance().getFriendId(msg);
                    if (id == groupId
                            || (personEditEntity != null && personEditEntity.getImid() == id)) {
                        finish();
                    }
                    break;
                // Shared result for announcement (4127), group card (66035) and custom edit
                // (66046). arg1 is 1 for success, 0 for failure and -1 for timeout, matching what
                // onGetPersonalEditTimeoutEvent sends.
                case 4127:
                case 66035:
                case 66046:
                    switch (msg.arg1) {
                        case 1:
                            ToastUtil.showToast(R.string.waiting_success);
                            // Clears the static listener before finishing, so it is not called
                            // again.
                            onEditFinishListener = null;
                            finish();
                            break;
                        case 0:
                            ToastUtil.showToast(R.string.waiting_fail);
                            naviBar.setForwardEnable(true);
                            break;
                        case -1:
                            ToastUtil.showToast(R.string.waiting_timeout);
                            naviBar.setForwardEnable(true);
                            break;
                        default:
                            break;
                    }
                    break;
                // Result of a group info edit: arg2 holds the status (-1, 0, 1, 2), and arg1 is
                // read only for status 2. For type 16 with the lock false, this is the first of
                // two replies, so it only toasts and resets the lock.
                case 66034:
                    if (activityType == 16 && !nameRemarkLock.get()) {
                        LogUtil.i(TAG, "修改名字或备注第一个信息回来");
                        // From here on, the next 66034 takes the second branch. Example: name and
                        // remark both changed, both replies with arg2 1: the first shows a success
                        // toast and stays open, the second shows it again and finishes.
                        nameRemarkLock.compareAndSet(false, true);
                        switch (msg.arg2) {
                            case -1:
                                ToastUtil.showToast(R.string.waiting_timeout);
                                break;
                            case 0:
                                ToastUtil.showToast(R.string.waiting_fail);
                                break;
                            case 1:
                                ToastUtil.showToast(R.string.waiting_success);
                                break;
                            case 2:
                                if (msg.arg1 == 3) {
                                    ToastUtil.showToast(getString(R.string.group_info_edit_name_no_permission));
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (nameRemarkLock.get()) {
                        // Reached for the second type-16 reply, a single type-16 reply (the lock
                        // was set true at submit), and every other type, because only type 16 ever
                        // clears the lock.
                        LogUtil.i(TAG, "修改名字或备注第二个信息回来，处理结果|其他单独修改的数据回来");
                        switch (msg.arg2) {
                            case -1:
                                ToastUtil.showToast(R.string.waiting_timeout);
                                naviBar.setForwardEnable(true);
                                break;
                            case 0:
                                ToastUtil.showToast(R.string.waiting_fail);
                                naviBar.setForwardEnable(true);
                                break;
                            case 1:
                                ToastUtil.showToast(R.string.waiting_success);
                                onEditFinishListener = null;
                                finish();
                                break;
                            case 2:
                                // The note text is chosen by type (16 name, 17 announcement) and
                                // stays empty for other types.
                                String note = "";
                                switch (activityType) {
                                    case 16:
                                        note = getString(R.string.group_info_edit_name_no_permission);
                                        break;
                                    case 17:
                                        note = getString(R.string.group_info_edit_anno_no_permission);
                                        break;
                                    default:
                                        break;
                                }
                                DialogManager.getInstance().showAlertDialog(context, "", note,
                                        context.getString(R.string.transfer_to_hibox_ok), new DialogManager.DialogCallback() {
                                            @Override
                                            public boolean leftLogic() {
                                                // Confirming the dialog cancels the result and
                                                // closes the editor; rightLogic returns false and
                                                // does nothing else.
                                                setResult(RESULT_CANCELED);
                                                finish();
                                                return true;
                                            }

                                            @Override
                                            public boolean rightLogic() {
                                                return false;
                                            }
                                        });
                                break;
                            default:
                                break;
                        }
                    }
                default:
                    break;
            }
            naviBar.setForwardEnable(true);
        }
    };

    @Override
    protected Handler initHandler() {
        return logicHandler;
    }

    @Override
    protected void initListener(Context context) {
        // Registration lets onGetPersonalEditTimeoutEvent receive timeouts; onDestroy undoes it.
        HiApplication.getEventBus().register(this);
        naviBar.setForwardListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no network the click is ignored and the button stays enabled.
                if (!NetworkUtil.isConnected()) {
                    return;
                }
                // Disabled to block repeat submits; it is turned back on by a validation failure
                // or by the next handler message.
                naviBar.setForwardEnable(false);
                String text = editText.getText().toString();
                switch (activityType) {
                    case 14:
                        // 个人昵称
                        personalInfo.nickname = text.replaceAll("\n", "");
                        // Newlines are removed from the nickname before sending; this call passes
                        // 3, while the signature call passes 1.
                        personalInfoLogic.updatePersonalInfo(imid, personalInfo, 3);
                        break;
                    case 12:
                        // 修改备注名
                        friends.displayName = text.replaceAll("\n", "");
                        // The owner passed is the current user's imid, and friends carries the
                        // target contact's imid.
                        personalInfoLogic.updateFriendRemark(AccountManager.getInstance().getCurrentImid(), friends);
                        break;
                    case 11:
                        // 个人签名
                        personalInfo.signature = text;
                        // The signature is sent as typed, newlines included.
                        personalInfoLogic.updatePersonalInfo(imid, personalInfo, 1);
                        break;
                    case 16:
                        // 修改群名称 与群备注
                        String groupName = editText.getText().toString();
                        // Trimmed, then runs of newlines collapsed to one; for example " a\n\n\nb
                        // " becomes "a\nb". The remark gets the same treatment.
                        String groupNameReplace = replaceBreakLine(groupName.trim());
                        String groupRemark = editText2.getText().toString();
                        String groupRemarkReplace = replaceBreakLine(groupRemark.trim());
                        // Checks run in order: name length, remark length, empty name, then group
                        // id. Each failure toasts and re-enables the button without sending
                        // anything.
                        if (!checkLengthAvail(editText, countCharacter)) {
                            naviBar.setForwardEnable(true);
                            ToastUtil.showToast(R.string.number_reached_limit);
                        } else if (!checkLengthAvail(editText2, countCharacter2)) {
                            naviBar.setForwardEnable(true);
                            ToastUtil.showToast(R.string.number_reached_limit);
                        } else if (StringUtils2.isNull(groupNameReplace)) {
                            naviBar.setForwardEnable(true);
                            ToastUtil.showToast(R.string.group_name_edit_null);
                        } else if (groupId > 0) {
                            // Read locally to compare the old values; if the group cannot be
                            // found, the editor closes.
                            Group group = GroupLogic.getInstance().getGroup(groupId);
                            if (group == null) {
                                ToastUtil.showToast(R.string.group_has_no_exit);
                                finish();
                                return;
                            }
                            boolean isNeed = false;
                            // The name is sent only when it is editable and has changed. Otherwise
                            // the lock is set true so the single remaining remark reply is handled
                            // as final.
                            if (getIntent().getBooleanExtra(KEY_EDIT_GROUP_NAME_ENABLE, true)
                                    && !group.name.equals(groupNameReplace)) {
                                isNeed = true;
                                GroupLogic.getInstance().updateGroupName(groupId, groupNameReplace);
                            } else {
                                nameRemarkLock.set(true);
                                naviBar.setForwardEnable(true);
                            }
                            // A null stored remark always counts as changed, so the remark is sent
                            // even when the new one is empty.
                            if (group.remark == null || !group.remark.equals(groupRemarkReplace)) {
                                isNeed = true;
                                GroupLogic.getInstance().updateGroupRemark(groupId, groupRemarkReplace);
                            } else {
                                nameRemarkLock.set(true);
                                naviBar.setForwardEnable(true);
                            }
                            // Nothing changed, so the editor closes without a request or a toast.
                            if (!isNeed) {
                                finish();
                            }
                        }
                        break;
                    case 17:
                        // 修改群公告
                        //去除编辑框最后的回车
                        if (StringUtils2.isNotEmpty(text)) {
                            // Trims the text, then caps blank-line runs: two or more newlines
                            // become exactly two, for example "a\n\n\n\nb" becomes "a\n\nb".
                            text = text.trim().replaceAll("\n{2,}", "\n\n");
                        }
                        // On success the update is sent and the button stays disabled until
                        // message 4127 or a timeout arrives.
                        if (checkLengthAvail()) {
                            if (groupId > 0) {
                                GroupLogic.getInstance()
                                        .updateGroupAnnouncement(groupId, text);
                            }
                        } else {
                            ToastUtil.showToast(R.string.number_reached_limit);
                        }
                        break;
                    case 18:
                        //去除编辑框最后的回车
                        if (StringUtils2.isNotEmpty(text)) {
                            text = text.trim().replaceAll("\n{2,}", "\n\n");
                        }
                        if (checkLengthAvail()) {
                            if (groupId > 0) {
                                GroupLogic.getInstance().updateGroupIntroduction(groupId, text);
                            }
                        } else {
                            ToastUtil.showToast(R.string.number_reached_limit);
                        }
                        break;
                    case 19:
                        //换行替换为空格
                        text = text.trim().replace("\n", " ");
                        // Same length check as the announcement; the card's newlines have already
                        // become spaces.
                        if (checkLengthAvail()) {
                            if (groupId > 0) {
                                GroupMemberLogic.getInstance()
                                        .updateGroupCard(groupId, text);
                            }
                        } else {
                            ToastUtil.showToast(R.string.number_reached_limit);
                        }
                        break;
                    case 20:
                        // Custom edit: the text is trimmed and newlines become spaces before the
                        // length and empty checks.
                        text = text.trim().replace("\n", " ");
                        if (!checkLengthAvail()) {
                            ToastUtil.showToast(R.string.number_reached_limit);
                            naviBar.setForwardEnable(true);
                            return;
                        }
                        // Empty input is refused only when the entity forbids it, using the
                        // entity's emptyTip, which defaults to the input_content_null string.
                        if (personEditEntity != null
                                && !personEditEntity.getAllowEmpty()
                                && TextUtils.isEmpty(text)) {
                            ToastUtil.showToast(personEditEntity.getEmptyTip());
                            naviBar.setForwardEnable(true);
                            return;
                        }
                        if (personEditEntity != null && onEditFinishListener != null) {
                            // Hands the activity and cleaned text to the static listener; its own
                            // work decides when a 66046 result arrives.
                            onEditFinishListener.onEditFinished(PersonalDataEdit.this, text);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Remaining = limit − length, clamped at 0; at 0 the label turns red. Example:
                // limit 30 with 30 characters shows "0" in red.
                int count = countCharacter - editable.length();
                count = count > 0 ? count : 0;
                countTextView.setText(count + "");
                if (count == 0) {
                    countTextView.setTextColor(getResources().getColor(R.color.color_red_normal));
                } else {
                    countTextView.setTextColor(getResources().getColor(R.color.sys_msg_content_bg));
                }
            }
        });
        editText2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same counter logic for the remark field, against countCharacter2.
                int count = countCharacter2 - editable.length();
                count = count > 0 ? count : 0;
                countTextView2.setText(count + "");
                if (count == 0) {
                    countTextView2.setTextColor(getResources().getColor(R.color.color_red_normal));
                } else {
                    countTextView2.setTextColor(getResources().getColor(R.color.sys_msg_content_bg));
                }
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touches go through the base class's dispatchTouchProcess, which is what reports
        // flings to checkFling.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // A right fling closes the editor without saving.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static listener so it does not outlive this screen, and unregisters from the
        // event bus that initListener joined.
        onEditFinishListener = null;
        HiApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    // 根据不同的类型显示不同的文字
    @SuppressLint("SetTextI18n")
    private void showDifferentView(final int type, final int length) {
        // Sets the limit, the input filter and the counter text for the type. Types 11, 14, 12 and
        // 15 use the platform LengthFilter, which truncates silently; the others use
        // LengthLimitFilter, which toasts and avoids splitting surrogate pairs.
        switch (type) {
            case 11:
                // 个人美丽签名
                countCharacter = 100;
                // Example: a 40-character signature gives a limit of 100 and a counter of "60".
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 14:
                // 个人昵称，此用户设置的自己的昵称(非别人对该用户的昵称)
                countCharacter = 30;
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 12:
                // 修改备注名称
                countCharacter = 20;
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
                // Only the remark counter is clamped at 0 here; the other types print limit −
                // length directly.
                int remarksLength = countCharacter - length;
                remarksLength = remarksLength > 0 ? remarksLength : 0;
                countTextView.setText(remarksLength + "");
                break;
            case 16:
                // 修改群名称
                countCharacter = 30;
                // The name is limited to 30 and the remark to 20; the remark count comes from
                // editText2's current text, because length describes the name.
                editText.setFilters(new InputFilter[] { new LengthLimitFilter(30) });
                countTextView.setText(countCharacter - length + "");
                countCharacter2 = 20;
                editText2.setFilters(new InputFilter[] { new LengthLimitFilter(20) });
                countTextView2.setText(countCharacter2 - editText2.getText().length() + "");
                break;
            case 17:
                // 修改群公告
                countCharacter = 500;
                editText.setFilters(new InputFilter[] { new LengthLimitFilter(500) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 18:
                // 群介绍
                countCharacter = 140;
                editText.setFilters(new InputFilter[] { new LengthLimitFilter(140) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 19:
                // 编辑群成员名片
                countCharacter = 20;
                editText.setFilters(new InputFilter[] { new LengthLimitFilter(20) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 15:
                // 修改话题名称
                countCharacter = 30;
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
                countTextView.setText(countCharacter - length + "");
                break;
            case 20:
                //自定义文本框
                if (personEditEntity != null) {
                    // The limit comes from the entity; an unset maxLength is 0, and then
                    // LengthLimitFilter rejects every keystroke with a toast.
                    countCharacter = personEditEntity.getMaxLength();
                    if (!TextUtils.isEmpty(personEditEntity.getHint())) {
                        editText.setHint(personEditEntity.getHint());
                    }
                    // The hint is applied only when the entity has a non-empty one.
                    editText.setFilters(new InputFilter[] { new LengthLimitFilter(personEditEntity.getMaxLength()) });
                    countTextView.setText(countCharacter - length + "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 长度的过滤器
     */
    class LengthLimitFilter implements InputFilter {

        /* 最大输入长度 */
        private final int maxLength;

        /**
         * maxLength is fixed per filter; showDifferentView installs a new instance whenever the
         * limit changes.
         */
        LengthLimitFilter(int max) {
            maxLength = max;
        }

        /**
         * Follows the InputFilter contract: returning null keeps the source as is, and returning
         * "" drops it.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            CharSequence result = null;
            // 超过字数不让输入
            int leftLen = maxLength - (dest.length() - (dend - dstart));
            // No room left: the input is dropped and the limit toast is shown.
            if (leftLen <= 0) {
                ToastUtil.showToast(R.string.number_reached_limit);
                result = "";
            } else if (leftLen >= end - start) {
                // source字符长度小于leftLen，可以全部输入
            } else
            //如果末位截断的是emoji表情，刚好截半，则使前一位，重复满足字数。
            {
                // 只截取剩余长度以内的部分
                leftLen += start;
                // 截取部分的最后一位是否是高位代理位，如果是去掉此位
                char endChar = source.charAt(leftLen - 1);
                // If the last character kept is a high surrogate, it is dropped so an emoji is not
                // cut in half. If that leaves nothing, the input is rejected; for example, with 1
                // slot left and an emoji as input, "" is returned.
                if (Character.isHighSurrogate(endChar) && --leftLen == start) {
                    result = "";
                } else {
                    result = source.subSequence(start, leftLen);
                }
            }

            return result;
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Clearing fires the TextWatcher, which
     * resets the counter to the full limit.
     */
    public void clearText(View view) {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * Clears the remark field; the clear button for the name field is hidden when the name cannot
     * be edited.
     */
    public void clearText2(View view) {
        if (editText2 != null) {
            editText2.setText("");
        }
    }

    /**
     * Collapses every run of newlines into one; text that StringUtils2.isNotNull rejects is
     * returned unchanged.
     */
    String replaceBreakLine(String text) {
        if (StringUtils2.isNotNull(text)) {
            return text.replaceAll("\n+", "\n");
        }
        return text;
    }

    /**
     * 启动编辑文本
     */
    public static void startInfoEditor(Context context, PersonEditEntity entity) {
        // Null context or entity is silently ignored. The listener must be set through
        // entity.setOnEditFinishListener before this call, because only the entity fields are
        // parcelled.
        if (context != null && entity != null) {
            Intent intent = new Intent(context, PersonalDataEdit.class);
            intent.putExtra(PersonalDataEdit.KEY_EDIT_TYPE, 20);
            intent.putExtra(KEY_EDIT_CUSTOM_ENTITY, entity);
            context.startActivity(intent);
        }
    }

    /**
     * Turns a timeout into the matching result message with a timeout status, so logicHandler
     * shows the timeout toast and re-enables the button. Types 11, 12, 14 and 16 are not mapped
     * here.
     */
    @Subscribe
    public void onGetPersonalEditTimeoutEvent(PersonalDataEditTimeoutEvent ev) {
        LogUtil.e(TAG, TAG + " edit activityType " + activityType + " timeout");
        switch (activityType) {
            case 17:
                UIEvent.getInstance().sendEventWithArg(4127, -1);
                break;
            case 19:
                UIEvent.getInstance().sendEventWithArg(66035, -1);
                break;
            case 20:
                UIEvent.getInstance().sendEventWithArg(66046, -1);
                break;
            case 18:
                // Introduction results use 66034, with arg2 -1 as timeout; the lock is true for
                // this type, so the second branch handles it.
                UIEvent.getInstance().sendEventWithArgs(66034, 0, -1);
                break;
            case 15:
                UIEvent.getInstance().sendEvent(12370);
                break;
            default:
                break;
        }
    }

    /**
     * Parcelable settings for the type-20 editor. The setters return this for chaining, and
     * getTitle, getHint and getDefaultValue return "" instead of null, so initParam can call
     * length().
     */
    public static class PersonEditEntity implements Parcelable {

        private long imid;
        private String title;
        private String hint;
        private String defaultValue;
        private int maxLength;
        /**
         * Defaults used when a setter is not called: empty input is allowed, and the empty tip is
         * a string read from the application context when the entity is built.
         */
        private boolean allowEmpty = true;
        private String emptyTip = HiApplication.context.getString(R.string.input_content_null);
        private long timeout = 10000;

        public static final Creator<PersonEditEntity> CREATOR = new Creator<PersonEditEntity>() {

            @Override
            public PersonEditEntity createFromParcel(Parcel source) {
                return new PersonEditEntity(source);
            }

            @Override
            public PersonEditEntity[] newArray(int size) {
                return new PersonEditEntity[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor; any new field
            // needs the same position in both. The boolean travels as one byte, 1 or 0.
            dest.writeLong(imid);
            dest.writeString(title);
            dest.writeString(hint);
            dest.writeString(defaultValue);
            dest.writeInt(maxLength);
            dest.writeByte(allowEmpty ? (byte) 1 : 0);
            dest.writeString(emptyTip);
            dest.writeLong(timeout);
        }

        public PersonEditEntity() {
        }

        /**
         * Overwrites every default, including emptyTip, with the values written by writeToParcel.
         */
        PersonEditEntity(Parcel in) {
            imid = in.readLong();
            title = in.readString();
            hint = in.readString();
            defaultValue = in.readString();
            maxLength = in.readInt();
            allowEmpty = in.readByte() != 0;
            emptyTip = in.readString();
            timeout = in.readLong();
        }

        String getTitle() {
            return title == null ? "" : title;
        }

        public PersonEditEntity setImid(long imid) {
            this.imid = imid;
            return this;
        }

        public long getImid() {
            return imid;
        }

        /**
         * The string is resolved from the resource id right away, so the parcel carries the text
         * rather than the id.
         */
        public PersonEditEntity setTitleRes(int title) {
            this.title = HiApplication.context.getResources().getString(title);
            return this;
        }

        String getHint() {
            return hint == null ? "" : hint;
        }

        public PersonEditEntity setHintRes(int hint) {
            this.hint = HiApplication.context.getResources().getString(hint);
            return this;
        }

        String getDefaultValue() {
            return defaultValue == null ? "" : defaultValue;
        }

        public PersonEditEntity setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        int getMaxLength() {
            return maxLength;
        }

        public PersonEditEntity setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        boolean getAllowEmpty() {
            return allowEmpty;
        }

        public PersonEditEntity setAllowEmpty(boolean allowEmpty) {
            this.allowEmpty = allowEmpty;
            return this;
        }

        String getEmptyTip() {
            return emptyTip;
        }

        public PersonEditEntity setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * Writes the outer static field, so it replaces the listener for every PersonalDataEdit
         * instance, not just the one this entity launches.
         */
        public void setOnEditFinishListener(OnEditFinishListener onFinishListener) {
            onEditFinishListener = onFinishListener;
        }
    }

    /**
     * Callers subclass this and override onEditFinished. Because writeToParcel is final and writes
     * nothing, any subclass state is lost in a parcel, and createFromParcel builds a plain base
     * instance.
     */
    public static class OnEditFinishListener implements Parcelable {

        public static final Creator<OnEditFinishListener> CREATOR = new Creator<OnEditFinishListener>() {
            @Override
            public OnEditFinishListener createFromParcel(Parcel source) {
                return new OnEditFinishListener(source);
            }

            @Override
            public OnEditFinishListener[] newArray(int size) {
                return new OnEditFinishListener[size];
            }
        };

        /**
         * Called by the forward click for type 20 after the length and empty checks, with the
         * trimmed text in which newlines have become spaces; the default does nothing.
         */
        public void onEditFinished(PersonalDataEdit activity, String content) {
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
        }

        public OnEditFinishListener() {
        }

        OnEditFinishListener(Parcel in) {
        }
    }
}
