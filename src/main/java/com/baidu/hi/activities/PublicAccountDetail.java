/*
 * Shows one public account's profile and lets the user follow or unfollow it, pick how its
 * messages are received, pin its conversation, share it, clear its chat and use its profile menu
 * items. initParam takes the account from the "account" extra, or fetches it through EappConfig
 * when it is not followed, and refreshView paints every view from infoPublic. Add, delete and
 * block requests go through three lazily built loaders. Their onSuccess and onFailure callbacks
 * turn each result into a Message code for mHandler, and handleMessage acts on it on the main
 * thread. The static publicAccountId, lastScheme and lastBlock are shared by all these paths, and
 * initView must bind the views before initParam and initListener use them.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.SingleChoiceAdapter;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.MessageDBUtil;
import com.baidu.hi.eapp.db.PublicAccountDBUtil;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ChatTopStatus;
import com.baidu.hi.entity.OfficialMenuItem;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.PublicAccountProfile;
import com.baidu.hi.entity.ShareContent;
import com.baidu.hi.loader.AddAccountLoader;
import com.baidu.hi.loader.BlockSchemeLoader;
import com.baidu.hi.loader.DeleteAccountLoader;
import com.baidu.hi.listener.LoadRequest;
import com.baidu.hi.listener.RequestCallback;
import com.baidu.hi.logic.ConversationLogic;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.logic.MessageTopLogic;
import com.baidu.hi.logic.PopupMenuManager;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.IntentUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.WebAppLogReport;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.Switch;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共账号详情
 *
 */
public class PublicAccountDetail extends SelectActivity implements RequestCallback {
    private static final String TAG = "PublicAccountDetail";

    /**
     * Static, so every instance of this screen shares one id. refreshView and onResume set it to
     * the id of the account the resumed screen shows, and loaders, profile items and menus all
     * read it from here.
     */
    public static long publicAccountId;

    /**
     * The account being shown. It stays null when the intent has no "account" extra. It is
     * replaced by the fetch callback in initParam and by the parsed "contact" object after a
     * successful add.
     */
    PublicAccount infoPublic;

    private SimpleDraweeView paHead; // 公共帐号头像
    private TextView paName; // 公共帐号名称
    private TextView paFunctionDescribe; // 功能描述
    private TextView paAuthenticationDescribe; // 认证描述

    private RelativeLayout paIsReceiveMsgLayout; // 是否接收消息的layout
    Switch paIsReceiveMsgSwitch; // 是否接收消息
    /**
     * Shows the tip string for the current scheme value (1 to 3). initPaScheme keeps it in step.
     */
    private TextView paSchemeTextView;
    private RelativeLayout paSchemeLayout;

    private RelativeLayout paIsTopConversationLayout; // 对话框置顶layout
    Switch paIsTopConversationSwitch; // 对话框置顶Switch

    /**
     * Holds the authentication info. refreshView hides it when getAuthInfo() is null or the
     * literal string "null", and long-pressing it opens a copy dialog.
     */
    private LinearLayout layVerify;

    private Button paChat; // 到聊天界面
    private Button paAdd; // 添加为好友
    private RelativeLayout publicAccountQrLayout;  //公众号二维码
    /**
     * Visible only for a followed account whose corp id EappManager reports as a corp. Otherwise
     * the QR row is shown or hidden instead.
     */
    private ImageView eFlagIcon;

    private NaviBar naviBar;
    /**
     * Long-pressing it opens a copy dialog with the account description.
     */
    private LinearLayout accountFunction;

    /**
     * Last known pin status; 1 means pinned. The top switch listener compares against it, so
     * programmatic setChecked calls that match it send no request.
     */
    int mIsTop; // 是否置顶

    /**
     * Dialog kinds accepted by showAlert and cancelAlert. ALL_ALERT is only meaningful to
     * cancelAlert, which dismisses both dialogs for it.
     */
    private static final int ADDING_ALERT = 1;
    private static final int DELETING_ALERT = 2;
    private static final int ALL_ALERT = 3;

    /**
     * Values of Message.what sent to mHandler by the loader callbacks and the dialog cancel
     * listeners. handleMessage also receives 131091 and 327685, which come from other senders.
     */
    private static final int ADD_SUCCESS = 2;
    private static final int ADD_FAIL = 3;
    private static final int DELETE_SUCCESS = 4;
    private static final int DELETE_FAIL = 5;
    private static final int BLOCK_SUCCESS = 6;

    private static final int DISABLE_CANCEL_FOLLOW = 1;
    private static final int UPDATE_DETAIL_UI = 1;

    /**
     * Popup menu positions set each time the forward menu opens. -1 means the menu has no such
     * row, and since positions are never negative, no click matches it.
     */
    int menuItemRecommand = -1;
    int menuItemClear = -1;
    int menuItemQuit = -1;
    /**
     * Intent extra key, which expands to "PublicAccountDetail_from". Its value is copied into the
     * share content's from field.
     */
    private static final String FROM_TAG = TAG + "_from";
    //是否是点击操作来触发开关的打开和关闭
    boolean isCheckByClick = false;

    /**
     * Built on the first add click and reused afterwards, with this activity as its
     * RequestCallback.
     */
    AddAccountLoader addLoader;

    // 删除对话框
    private AlertDialog addingAlert;
    /**
     * Both progress dialogs are null while nothing is showing, because cancelAlert nulls them
     * after dismissing.
     */
    private AlertDialog deletingAlert;
    private DeleteAccountLoader deleteLoader;
    /**
     * Created on the first scheme change and reused. Its result comes back as BLOCK_SUCCESS, or as
     * 327685 on failure.
     */
    private BlockSchemeLoader blockLoader;

    //为公众号设置是否接受消息的最近一次状态
    int lastScheme;
    /**
     * Block type sent as "type" in the block request. setPublicLastSchemeBlock derives it from
     * lastScheme (3→1, 2→2, anything else→0).
     */
    private int lastBlock;

    /**
     * The scheme choice dialog currently open. Any earlier one is dismissed before a new one is
     * created, so at most one is shown.
     */
    Dialog mSchmeDialog;

    /**
     * Overwritten in initParam with the FROM_TAG extra, which becomes null when the intent lacks
     * it.
     */
    String from = "";

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished screen alive.
     * Messages that arrive after the activity is collected are dropped.
     */
    private static class DetailHandler extends Handler {
        private final WeakReference<PublicAccountDetail> detailRef;

        DetailHandler(PublicAccountDetail detail) {
            this.detailRef = new WeakReference<PublicAccountDetail>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PublicAccountDetail detail = detailRef.get();
            if (detail != null) {
                detail.handleMessage(msg);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage and every
     * Runnable posted here run on that thread. initHandler hands the same instance to the base
     * class.
     */
    final Handler mHandler = new DetailHandler(this);

    /**
     * Same weak-reference pattern, used only as the result handler given to
     * ShareLogic.selectSendTarget.
     */
    private static class ShareHandler extends Handler {
        private final WeakReference<PublicAccountDetail> detailRef;

        ShareHandler(PublicAccountDetail detail) {
            this.detailRef = new WeakReference<PublicAccountDetail>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PublicAccountDetail detail = detailRef.get();
            if (detail != null) {
                detail.handleShareSuccessMessage(msg);
            }
        }
    }

    final Handler shareSuccessHandler = new ShareHandler(this);

    /**
     * Main-thread dispatcher for loader results, pin status updates and scheme refreshes. Each
     * case reads infoPublic or the static publicAccountId, never the Message payload alone.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case ADD_SUCCESS:
                // The parsed account is stored before refreshView. refreshView then resets
                // publicAccountId, and initProfile and the forward menu read the account back as
                // followed by that id.
                PublicAccountLogic.getInstance().saveOrUpdate(infoPublic);
                refreshView();
                cancelAlert(ADDING_ALERT);
                ToastUtil.showToast(R.string.public_account_add_success);
                // initParam hid the forward (menu) button for an unfollowed account, so it is
                // shown again once the add succeeds.
                if (infoPublic.isFollowed()) {
                    naviBar.setForwardVisibility(View.VISIBLE);
                }
                break;
            case ADD_FAIL:
                cancelAlert(ADDING_ALERT);
                // A non-empty error text from onFailure wins. Otherwise arg1 holds the response
                // "code" set in onSuccess, and 402 selects the permission message. A cancelled
                // dialog sends neither, so it gets the generic failure toast.
                if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
                    ToastUtil.showToast((String) msg.obj);
                } else {
                    if (msg.arg1 == 402) {
                        ToastUtil.showToast(R.string.public_account_add_fail_no_permission);
                    } else {
                        ToastUtil.showToast(R.string.public_account_add_fail);
                    }
                }
                break;
            case DELETE_SUCCESS:
                cancelAlert(DELETING_ALERT);
                ToastUtil.showToast(R.string.public_account_delete_success);
                // Deletion cleans up in this order: the conversation, event 53, the stored account
                // row, event 12397, open screens, the global search record, then this screen.
                final ConversationManager conversationManager = ConversationManager.getInstance();
                if (conversationManager != null) {
                    conversationManager.delete(infoPublic.getAccountId(), infoPublic.getChatType());
                }
                UIEvent.getInstance().sendEvent(53);
                PublicAccountDBUtil publicAccountDb = PublicAccountDBUtil.getInstance();
                if (publicAccountDb != null) {
                    publicAccountDb.deleteById(infoPublic.getAccountId());
                }
                UIEvent.getInstance().sendEvent(12397);
                //清除掉activity栈里面存在的该公众号的相关聊天界面
                for (Activity a : activities) {
                    if (a instanceof Chat) {
                        a.finish();
                    }
                    if (a instanceof AddPublicAccount) {
                        a.finish();
                    }
                    if (a instanceof PublicAccountActivity) {
                        a.finish();
                    }
                    if (a instanceof AddFriendOrGroup) {
                        a.finish();
                    }
                    if (a instanceof CommonWebView) {
                        a.finish();
                    }
                }
                GlobalSearchLogic.getInstance().deleteRecordAsync(7, infoPublic.getAccountId());
                finish();
                break;
            case DELETE_FAIL:
                cancelAlert(DELETING_ALERT);
                ToastUtil.showToast(R.string.public_account_delete_fail);
                break;
            case BLOCK_SUCCESS:
                // Writes the pending lastScheme and lastBlock recorded by setPublicScheme into the
                // stored followed account, then repaints the switch from it. If the account is no
                // longer followed, nothing is saved or repainted.
                PublicAccount account = PublicAccountLogic.getInstance().getFollowedAccount(publicAccountId);
                if (account != null) {
                    account.setScheme(lastScheme);
                    account.setBlock(lastBlock);
                    PublicAccountDBUtil pudb = PublicAccountDBUtil.getInstance();
                    if (pudb != null) {
                        pudb.updateWithId(account, publicAccountId);
                        if (paIsReceiveMsgSwitch != null) {
                            initPaScheme(account.getScheme());
                        }
                    }
                    UIEvent.getInstance().sendEvent(327684);
                }
                break;
            // A pin status change. It is applied only when its chat id and chat type match the
            // shown account. mIsTop is set before setChecked, so the top switch listener sees a
            // match and returns without starting another top task.
            case 131091:
                ChatTopStatus chatTopStatus = (ChatTopStatus) msg.obj;
                if (chatTopStatus != null && infoPublic != null) {
                    if (chatTopStatus.getChatId() == infoPublic.getAccountId()
                            && chatTopStatus.getChatType() == infoPublic.getChatType()) {
                        mIsTop = chatTopStatus.getTopStatus();
                        if (chatTopStatus.getTopStatus() == 1) {
                            paIsTopConversationSwitch.setChecked(true);
                        } else {
                            paIsTopConversationSwitch.setChecked(false);
                        }
                    }
                }
                break;
            // Sent by onFailure after a failed block request. initPaScheme repaints from the
            // stored scheme and, through setPublicLastSchemeBlock, also resets lastScheme and
            // lastBlock to the stored values.
            case 327685:
                PublicAccount pa = PublicAccountLogic.getInstance().getFollowedAccount(publicAccountId);
                if (pa != null && PublicAccountDBUtil.getInstance() != null) {
                    initPaScheme(pa.getScheme());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.public_account_detail;
    }

    /**
     * refreshView passes the account's corp id here, and that is what EappManager.isCorp checks.
     */
    private boolean isCorpPublic(long agentId) {
        return EappManager.getInstance().isCorp(agentId);
    }

    @Override
    protected void initView(Context context) {
        paHead = (SimpleDraweeView) findViewById(R.id.public_account_icon);
        paName = (TextView) findViewById(R.id.public_account_name);
        paFunctionDescribe = (TextView) findViewById(R.id.public_account_function_describe);
        paAuthenticationDescribe = (TextView) findViewById(R.id.public_account_authentication_describe);

        paIsReceiveMsgLayout = (RelativeLayout) findViewById(R.id.public_is_receive_msg_layout);
        paIsReceiveMsgSwitch = (Switch) findViewById(R.id.public_setting_receive_msg);

        paSchemeLayout = (RelativeLayout) findViewById(R.id.public_account_scheme_layout);
        paSchemeTextView = (TextView) findViewById(R.id.public_account_scheme_value);

        paIsTopConversationLayout = (RelativeLayout) findViewById(R.id.top_conversation_layout);
        paIsTopConversationSwitch = (Switch) findViewById(R.id.top_conversation_switch);

        paChat = (Button) findViewById(R.id.public_account_to_chat);
        paAdd = (Button) findViewById(R.id.public_account_to_add);
        layVerify = (LinearLayout) findViewById(R.id.lay_verify);
        publicAccountQrLayout = (RelativeLayout) findViewById(R.id.public_account_qr_layout);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        eFlagIcon = (ImageView) findViewById(R.id.eFlagIcon);
        accountFunction = (LinearLayout) findViewById(R.id.public_account_function_container);
    }

    @Override
    protected void initParam(Context context) {
        final Intent intent = getIntent();
        from = intent.getStringExtra(FROM_TAG);
        Bundle bundle = intent.getExtras();
        final PublicAccount account = bundle != null ? (PublicAccount) bundle.getSerializable("account") : null;
        LogUtil.d(TAG, "---account.id->" + (account != null ? account.getImid() : 0));
        if (account != null) {
            // Only the followed cache is consulted, by the account id from the extra. The rest of
            // the extra's data is used only if the fetch returns null or fails.
            infoPublic = PublicAccountLogic.getInstance().getFollowedAccount(account.getAccountId());
            if (infoPublic == null) { //没有被关注
                naviBar.setForwardVisibility(View.GONE);
            }
            if (infoPublic != null && infoPublic.isFollowed()) {
                refreshView();
            } else {
                LogUtil.d(TAG, "---infoPublic->null");
                final PublicAccount requested = account;
                // Every callback path ends in a Runnable posted to mHandler, so refreshView runs
                // on the main thread. A null result falls back to the extra's account marked
                // unfollowed. A fetched result is stored as unfollowed first. On failure the
                // extra's account is used with its followed flag unchanged.
                EappConfig.getInstance().fetchPublicAccount(account.getAccountId(), new EappConfig.FetchCallback() {

                    @Override
                    public void onsuccess(PublicAccount result) {
                        if(result==null){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    infoPublic=requested;
                                    infoPublic.setFollowed(false);
                                    refreshView();
                                }
                            });
                        } else {
                            result.setFollowed(false);
                            PublicAccountLogic.getInstance().saveOrUpdate(result);
                            infoPublic = result;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshView();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                infoPublic = requested;
                                refreshView();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Paints the whole screen from infoPublic and does nothing when it is null. publicAccountId is
     * set first because initProfile, the pin lookup and every loader request read the static id.
     */
    void refreshView() {
        if (infoPublic != null) {
            publicAccountId = infoPublic.getAccountId();
            // 加载头像
            final int radius = getResources().getDimensionPixelSize(R.dimen.hw_2);
            ImageLoader.getInstance().loadPublicHeadIcon(infoPublic != null ? infoPublic.getHeadUrl() : null, new ResizeOptions(radius, radius), paHead);
            // The white px_3 border is added only when the drawee hierarchy already has rounding
            // params.
            RoundingParams roundingParams = paHead.getHierarchy().getRoundingParams();
            if (roundingParams != null) {
                roundingParams.setBorder(Color.WHITE, getResources().getDimensionPixelSize(R.dimen.px_3));
            }
            paName.setText(infoPublic.getName());
            // A description that is null or the literal text "null" is treated as missing. The
            // second check also skips an empty one. When the description is missing, the text view
            // keeps whatever text it had.
            if (infoPublic.getDescription() != null && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }
            if (!TextUtils.isEmpty(infoPublic.getDescription()) && !"null".equals(infoPublic.getDescription())) {
                paFunctionDescribe.setText(infoPublic.getDescription());
            }
            // A null authInfo hides both the text and its container. The literal "null" hides only
            // the container and leaves the text view's visibility unchanged.
            if (infoPublic.getAuthInfo() == null) {
                paAuthenticationDescribe.setVisibility(View.GONE);
                layVerify.setVisibility(View.GONE);
            } else {
                if (infoPublic.getAuthInfo().equals("null")) {
                    layVerify.setVisibility(View.GONE);
                } else {
                    layVerify.setVisibility(View.VISIBLE);
                    paAuthenticationDescribe.setVisibility(View.VISIBLE);
                    paAuthenticationDescribe.setText(infoPublic.getAuthInfo());
                }
            }

            if (infoPublic != null && infoPublic.isFollowed()) {
                setAddedView();
            } else {
                setNoAddedView();
            }

            // Ability bit 0 hides the add button and the QR row. The same bit removes the share
            // and quit rows from the forward menu.
            if (infoPublic != null && (infoPublic.getAbility() & 1) == 1) {

                hideAddandRemoveBtn();
            }

            // 个性化设置
            initProfile();

            if (infoPublic != null && infoPublic.isFollowed()) {
                initPaScheme(infoPublic.getScheme());
            }

            // This runs after setAddedView and hideAddandRemoveBtn, so it decides the final QR
            // visibility. A followed non-corp account shows the QR row, a followed corp account
            // shows eFlagIcon instead, and an unfollowed account shows neither.
            if (infoPublic != null && infoPublic.isFollowed()) {
                if (isCorpPublic(infoPublic.getCorpId())) {
                    // 关注的企业号，则不显示公众号二维码
                    publicAccountQrLayout.setVisibility(View.GONE);
                    eFlagIcon.setVisibility(View.VISIBLE);
                } else {
                    publicAccountQrLayout.setVisibility(View.VISIBLE);
                    eFlagIcon.setVisibility(View.GONE);
                }
            } else {
                publicAccountQrLayout.setVisibility(View.GONE);
                eFlagIcon.setVisibility(View.GONE);
            }

            // The pin status is read in the background by imid and chat type. The result lands in
            // onSetConversationTopStatusComplete.
            if (infoPublic != null) {
                setConversationIsTopStatus(infoPublic.getImid(), infoPublic.getChatType());
            }
        }
    }

    /**
     * Records the scheme, then maps it to the views. A value of 0 or less only hides the scheme
     * row, leaving the switch and text unchanged. 1 unchecks the switch and hides the row. 2 and 3
     * check it and show the row with their own tip, and larger values get the enable tip. For
     * example, 2 gives checked, visible, shownum tip. The setChecked calls reach the receive
     * listener, but with isCheckByClick false it sends nothing.
     */
    private void initPaScheme(final int scheme) {
        setPublicLastSchemeBlock(scheme);
        if (scheme <= 0) {
            show(false);
        } else {
            if (scheme == 1) {
                if (paIsReceiveMsgSwitch != null) {
                    paIsReceiveMsgSwitch.setChecked(false);
                }
                show(false);
            } else {
                if (paIsReceiveMsgSwitch != null) {
                    paIsReceiveMsgSwitch.setChecked(true);
                }
                show(true);
            }
            switch (scheme) {
                case 1:
                    paSchemeTextView.setText(R.string.msg_scheme_enable_tip);
                    break;
                case 2:
                    paSchemeTextView.setText(R.string.msg_scheme_shownum_tip);
                    break;
                case 3:
                    paSchemeTextView.setText(R.string.msg_scheme_disable_tip);
                    break;
                default:
                    paSchemeTextView.setText(R.string.msg_scheme_enable_tip);
                    break;
            }
        }
    }

    /**
     * Null-safe toggle of the scheme row's visibility.
     */
    private void show(boolean showSchemeLayout) {
        if (paSchemeLayout != null) {
            if (showSchemeLayout) {
                paSchemeLayout.setVisibility(View.VISIBLE);
            } else {
                paSchemeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after setAddedView or setNoAddedView has run, so it overrides their choice for these
     * two views.
     */
    private void hideAddandRemoveBtn() {
        paAdd.setVisibility(View.GONE);
        publicAccountQrLayout.setVisibility(View.GONE);
    }

    /**
     * Unfollowed: only the add button is visible among the action views. The receive, scheme,
     * chat, QR and pin rows are hidden.
     */
    private void setNoAddedView() {
        paAdd.setVisibility(View.VISIBLE);
        paIsReceiveMsgLayout.setVisibility(View.GONE);
        paSchemeLayout.setVisibility(View.GONE);

        paChat.setVisibility(View.GONE);
        publicAccountQrLayout.setVisibility(View.GONE);
        paIsTopConversationLayout.setVisibility(View.GONE);
    }

    /**
     * Followed: the reverse of setNoAddedView. refreshView may then hide the scheme row, add
     * button or QR row again.
     */
    private void setAddedView() {
        paAdd.setVisibility(View.GONE);
        paIsReceiveMsgLayout.setVisibility(View.VISIBLE);
        paSchemeLayout.setVisibility(View.VISIBLE);
        paChat.setVisibility(View.VISIBLE);
        publicAccountQrLayout.setVisibility(View.VISIBLE);
        paIsTopConversationLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Handler initHandler() {
        return mHandler;
    }

    /**
     * Rebuilds the profile rows from the stored followed account. The container is hidden unless
     * the account is followed and its profile has at least one item. removeAllViews first keeps
     * repeated refreshView calls from duplicating rows.
     */
    private void initProfile() {
        PublicAccount pa = PublicAccountLogic.getInstance().getFollowedAccount(publicAccountId);
        LinearLayout profile = (LinearLayout) findViewById(R.id.profile_layout);
        if (pa != null) {
            profile.setVisibility(View.GONE);
            final PublicAccountProfile pp = new PublicAccountProfile(pa);
            if (pp == null) {
                profile.setVisibility(View.GONE);
            } else if (pp.size() > 0) {
                profile.removeAllViews();
                profile.setVisibility(View.VISIBLE);
                final List<OfficialMenuItem> items = pp.getItems();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        final OfficialMenuItem item = items.get(i);
                        View v = View.inflate(this, R.layout.hi_plus_item, null);
                        ((TextView) v.findViewById(R.id.hiplus_item_text)).setText(item.getName());

                        // Each inflated row starts with its switch and content text hidden. Each
                        // item type re-shows only what it uses, and rows of any other type are
                        // never added.
                        final Switch itemSwitch = (Switch) v.findViewById(R.id.hiplus_item_switch);
                        itemSwitch.setVisibility(View.GONE);
                        TextView temp = (TextView) v.findViewById(R.id.hiplus_item_content);
                        temp.setVisibility(View.GONE);
                        if ("button".equals(item.getType())) {
                            profile.addView(v);
                            v.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(PublicAccountDetail.this, HiAppActivity_.class);
                                    intent.putExtra("hi_app_url", item.getUrl());
                                    intent.putExtra("is_root", true);
                                    intent.putExtra("title", item.getName());
                                    intent.putExtra("type", 0);
                                    // 公众号id
                                    intent.putExtra("common_webview_intent_public_account", publicAccountId);
                                    // The report fields are set before the web screen starts. They
                                    // describe this account and its agent and corp ids.
                                    WebAppLogReport.getInstance().setType(4);
                                    WebAppLogReport.getInstance().setAccountId(publicAccountId);
                                    WebAppLogReport.getInstance().setAgentId(String.valueOf(infoPublic.getAgentId()));
                                    WebAppLogReport.getInstance().setCorpId(infoPublic.getCorpId());
                                    startActivity(intent);
                                }
                            });
                        } else if ("text".equals(item.getType())) {
                            profile.addView(v);
                            temp.setVisibility(View.VISIBLE);
                            temp.setText(item.getUrl());
                        } else if ("checkbox".equals(item.getType())) {
                            profile.addView(v);
                            itemSwitch.setVisibility(View.VISIBLE);
                            // The tag holds the last saved checked value. The listener acts only
                            // when the new state differs from it, so programmatic setChecked calls
                            // that update the tag first are ignored.
                            itemSwitch.setTag(item.isChecked());
                            itemSwitch.setChecked(item.isChecked());
                            itemSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                                    // The change is saved locally first, both in the profile items
                                    // and the stored account, and then sent with putSetting. If
                                    // putSetting calls doInEnd, the posted Runnable flips the item
                                    // back, saves again and shows a toast naming the item.
                                    if (((Boolean) itemSwitch.getTag()) != isChecked) {
                                        item.setChecked(isChecked);
                                        pp.saveItems(items);
                                        itemSwitch.setTag(item.isChecked());
                                        PublicAccountLogic.getInstance().saveOrUpdate(pa);
                                        PublicAccountLogic.getInstance().putSetting(publicAccountId, item.getUrl(), isChecked, new PublicAccountLogic.Callback() {
                                            @Override
                                            public void doInEnd(Object result) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The tag is updated before setChecked. The listener
                                                        // call that setChecked triggers then sees equal
                                                        // values and does not send another putSetting.
                                                        item.setChecked(!isChecked);
                                                        itemSwitch.setTag(item.isChecked());
                                                        itemSwitch.setChecked(item.isChecked());
                                                        pp.saveItems(items);
                                                        PublicAccountLogic.getInstance().saveOrUpdate(pa);
                                                        Toast.makeText(PublicAccountDetail.this,
                                                                getString(R.string.public_account_setting_toast, item.getName()),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                        } else if ("app".equals(item.getType())) {
                            profile.addView(v);
                            v.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The item URL is opened with ACTION_VIEW. A URL no app can
                                    // handle only gets logged.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(item.getUrl())));
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, "startActivity", e);
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                profile.setVisibility(View.GONE);
            }
        } else {
            profile.setVisibility(View.GONE);
        }
    }

    /**
     * Each call builds a new task and runs it on the thread-pool executor, so the database read
     * does not queue behind serial AsyncTasks.
     */
    private void setConversationIsTopStatus(long id, int type) {
        TopStatusTask topStatusTask = new TopStatusTask(this, type, id);
        if (topStatusTask.getStatus() != AsyncTask.Status.RUNNING) {
            topStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * mIsTop is set before setChecked, so the top switch listener sees a match and returns without
     * starting a top task.
     */
    void onSetConversationTopStatusComplete(Integer status) {
        mIsTop = status;
        if (status == 1) {
            paIsTopConversationSwitch.setChecked(true);
        } else {
            paIsTopConversationSwitch.setChecked(false);
        }
    }

    @Override
    protected void initListener(Context context) {
        // 最近联系人置顶设置
        paIsTopConversationSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns early when the switch already matches mIsTop. This covers the
                // programmatic setChecked calls made when pin status arrives.
                if ((isChecked && mIsTop == 1) || (!isChecked && mIsTop == 0)) {
                    return;
                }
                paIsTopConversationSwitch.pauseListener();
                if (infoPublic == null) {
                    infoPublic = PublicAccountLogic.getInstance().getFollowedAccount(publicAccountId);
                }
                if (infoPublic != null) {
                    // The status handed to startTopTask carries the current mIsTop, not the
                    // requested state. mIsTop itself changes only when a 131091 message or the
                    // status task reports back.
                    ChatTopStatus status = new ChatTopStatus(infoPublic.getAccountId(), infoPublic.getChatType());
                    status.setTopStatus(mIsTop);
                    MessageTopLogic.getInstance().startTopTask(status);
                } else {
                    // No account can be found, so the switch is put back and an error toast is
                    // shown.
                    paIsTopConversationSwitch.setChecked(!isChecked);
                    Toast.makeText(PublicAccountDetail.this, HiApplication.context.getString(R.string.op_failed), Toast.LENGTH_SHORT).show();
                }
                paIsTopConversationSwitch.resumeListener();
            }
        });

        // Shows the cancellable "adding" dialog, then sends the add request. The result arrives as
        // ADD_SUCCESS or ADD_FAIL through onSuccess or onFailure.
        paAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlert(ADDING_ALERT);

                if (addLoader == null) {
                    addLoader = new AddAccountLoader();
                    addLoader.setCallback(PublicAccountDetail.this);
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("puid", publicAccountId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                addLoader.setParams(json);
                addLoader.load(PublicAccountDetail.this);
            }
        });

        // Marks the next checked change as user-made. Returning false leaves normal touch
        // handling, and therefore the toggle itself, unaffected.
        paIsReceiveMsgSwitch.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isCheckByClick = true;
                return false;
            }
        });

        paIsReceiveMsgSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle while offline is undone. The switch goes back to the stored state,
                // where any lastScheme other than 1 shows as checked, and no request is sent.
                if (isCheckByClick && !NetworkUtil.isConnected()) {
                    paIsReceiveMsgSwitch.setChecked(lastScheme != 1);
                    isCheckByClick = false;
                    return;
                }
                paIsReceiveMsgSwitch.pauseListener();
                // Only user toggles send a request: checked asks for scheme 2, unchecked for
                // scheme 1. Programmatic changes fall through without a request.
                if (isCheckByClick) {
                    setPublicScheme(isChecked ? 2 : 1);
                    isCheckByClick = false;
                }
                paIsReceiveMsgSwitch.resumeListener();
            }
        });

        // Offline taps do nothing. Online, a two-row choice opens, preselected from the field
        // lastScheme: 3 selects row 1, anything else row 0.
        paSchemeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnected()) {
                    if (mSchmeDialog != null) {
                        mSchmeDialog.dismiss();
                    }
                    // This local deliberately shadows the field and holds the preselected row
                    // index, not a scheme.
                    int lastScheme = 0;
                    switch (PublicAccountDetail.this.lastScheme) {
                        case 2:
                            lastScheme = 0;
                            break;
                        case 3:
                            lastScheme = 1;
                            break;
                        default:
                            lastScheme = 0;
                            break;
                    }
                    mSchmeDialog = DialogManager.getInstance().showListDialog(
                            PublicAccountDetail.this,
                            getString(R.string.msg_scheme_setting_title_general),
                            new SingleChoiceAdapter(PublicAccountDetail.this, R.array.public_scheme_strs, lastScheme),
                            new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Row 0 maps to scheme 2 and row 1 to scheme 3; any other
                                    // position keeps 1. Picking the scheme already in effect only
                                    // closes the dialog, without a request.
                                    int schemeSettingValue = 1;
                                    switch (position) {
                                        case 0:
                                            schemeSettingValue = 2;
                                            break;
                                        case 1:
                                            schemeSettingValue = 3;
                                            break;
                                    }
                                    if (PublicAccountDetail.this.lastScheme == schemeSettingValue) {
                                        if (mSchmeDialog.isShowing()) {
                                            mSchmeDialog.dismiss();
                                        }
                                        return;
                                    }
                                    setPublicScheme(schemeSettingValue);
                                    if (mSchmeDialog.isShowing()) {
                                        mSchmeDialog.dismiss();
                                    }

                                }
                            }, null);
                }
            }
        });

        // Does nothing unless PublicAccountLogic has the account cached. Otherwise it closes open
        // Chat, AddPublicAccount and AddFriendOrGroup screens, opens Chat for this id with
        // chat_intent_type 7, and finishes this screen.
        paChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PublicAccountLogic.getInstance().getCachedAccount(publicAccountId) != null) {
                    for (Activity a : activities) {
                        if (a instanceof Chat) {
                            a.finish();
                        }
                        if (a instanceof AddPublicAccount) {
                            a.finish();
                        }
                        if (a instanceof AddFriendOrGroup) {
                            a.finish();
                        }
                    }
                    IntentUtil.startActivity(PublicAccountDetail.this, Chat.class, "chatUserImid", publicAccountId, "chat_intent_type", 7);

                    PublicAccountDetail.this.finish();
                }
            }
        });

        // Opens the QR generator with type 7 and this account's imid.
        publicAccountQrLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qrCodeGenIntent = new Intent(PublicAccountDetail.this, QrCodeGen.class);
                qrCodeGenIntent.putExtra("type", 7);
                qrCodeGenIntent.putExtra("imid", infoPublic.getImid());
                startActivity(qrCodeGenIntent);
            }
        });

        // The menu is offered only for a followed account; otherwise a toast asks the user to add
        // it first. Without ability bit 0, rows are share=0, clear=1, quit=2. With the bit set,
        // only clear=0 exists. The item listener compares against the fields set here.
        naviBar.setForwardListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                PublicAccount followedAccount = PublicAccountLogic.getInstance().getFollowedAccount(publicAccountId);
                if (followedAccount != null) {
                    String[] menuStr;
                    int[] icons;

                    // 可以撤销关注的
                    if ((followedAccount.getAbility() & 1) != 1) {
                        menuStr = getResources().getStringArray(R.array.public_menu_strs_recommand_quit);
                        icons = new int[]{
                                R.drawable.share_menu,
                                R.drawable.public_menu_delete,
                                R.drawable.public_menu_quit
                        };
                        menuItemRecommand = 0;
                        menuItemClear = 1;
                        menuItemQuit = 2;
                    } else {
                        menuStr = getResources().getStringArray(R.array.public_menu_strs);
                        icons = new int[]{
                                R.drawable.public_menu_delete
                        };
                        menuItemClear = 0;
                        menuItemQuit = -1;
                        menuItemRecommand = -1;
                    }

                    PopupMenuManager.getInstance().showPopupMenu(R.id.chat_mainLayout, v, PublicAccountDetail.this, menuStr, icons, new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            LogUtil.d("", "");
                            if (position == menuItemRecommand) {
                                if (infoPublic != null) {
                                    // The share card uses the account name, or the vcard string
                                    // when the name is empty, plus the description and head URL.
                                    // The content id is skipped only when publicAccountId is -1.
                                    ShareContent content = new ShareContent();
                                    content.setSource("android");
                                    String shareTitle = infoPublic.getName();
                                    shareTitle = TextUtils.isEmpty(shareTitle) ? getString(R.string.vcard) : shareTitle;
                                    content.setTitle(shareTitle);
                                    content.setDescription(infoPublic.getDescription());
                                    content.setImageUrl(infoPublic.getHeadUrl());
                                    content.setLinkUrl("www.baidu.com");
                                    content.setContentType(ContentType.VCARDPUBLIC);
                                    content.vCard = true;
                                    if (publicAccountId != -1) {
                                        content.setContentId(String.valueOf(publicAccountId));
                                    }
                                    content.from = from;
                                    ShareLogic.getInstance().selectSendTarget(PublicAccountDetail.this, content, shareSuccessHandler, null, false);
                                }
                            } else if (position == menuItemClear) {
                                // The left button does the clearing: it calls hasTodoAndNotify for
                                // the account, shows a toast, deletes conversation type 7 and
                                // finishes every open Chat. The right button only closes the
                                // dialog.
                                DialogManager.getInstance().showConfirm(new DialogManager.DialogCallback() {
                                    @Override
                                    public boolean rightLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean leftLogic() {
                                        final MessageDBUtil messageDBUtil = MessageDBUtil.forCurrentUser();
                                        if (messageDBUtil != null) {
                                            messageDBUtil.hasTodoAndNotify(infoPublic.getAccountId());
                                        }
                                        Toast.makeText(PublicAccountDetail.this, HiApplication.context.getString(R.string.delete_conv_success), Toast.LENGTH_LONG).show();
                                        ConversationLogic.getInstance().deleteConversation(7, infoPublic.getAccountId());
                                        for (Activity a : activities) {
                                            if (a instanceof Chat) {
                                                a.finish();
                                            }
                                        }
                                        return true;
                                    }
                                });
                            } else if (position == menuItemQuit) {
                                // The confirmation is titled with the account name. Its left
                                // button sends the delete request, and its right button only
                                // closes.
                                DialogManager.getInstance().showConfirmWithTitle(new DialogManager.DialogCallback() {
                                    @Override
                                    public boolean rightLogic() {
                                        return true;
                                    }

                                    @Override
                                    public boolean leftLogic() {
                                        sendDeletePublicAccountHttpRequest();
                                        return true;
                                    }
                                }, infoPublic.getName());
                            }
                        }
                    });
                } else {
                    Toast.makeText(PublicAccountDetail.this, HiApplication.context.getString(R.string.share_after_add), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Returns false, so the long click is not reported as consumed.
        accountFunction.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogManager.getInstance().showCopyDialog(PublicAccountDetail.this,
                        getResources().getString(R.string.public_account_function_head),
                        infoPublic.getDescription());
                return false;
            }
        });

        layVerify.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogManager.getInstance().showCopyDialog(PublicAccountDetail.this,
                        getResources().getString(R.string.public_account_authentication_head),
                        infoPublic.getAuthInfo());
                return false;
            }
        });
    }


    /**
     * Keeps lastScheme and lastBlock consistent. Scheme 3 maps to block 1, 2 to 2, and anything
     * else to 0. For example, scheme 1 gives block 0.
     */
    void setPublicLastSchemeBlock(int lastScheme) {
        this.lastScheme = lastScheme;
        if (lastScheme == 3) {
            lastBlock = 1;
        } else if (lastScheme == 2) {
            lastBlock = 2;
        } else {
            lastBlock = 0;
        }
    }

    void setPublicScheme(final int schemeSettingValue) {
        // The new scheme and block are recorded before the request, because BLOCK_SUCCESS writes
        // exactly these fields to the stored account. On failure they are reset from the stored
        // account, which still holds the old value.
        setPublicLastSchemeBlock(schemeSettingValue);
        // Without a cached account, the pending values are still recorded but no request is sent,
        // so nothing will confirm or reset them.
        if (PublicAccountLogic.getInstance().getCachedAccount(publicAccountId) != null) {
            if (blockLoader == null) {
                blockLoader = new BlockSchemeLoader();
                blockLoader.setCallback(this);
            }
            JSONObject json = new JSONObject();
            try {
                json.put("puid", publicAccountId);
                // "type" carries the block value, not the scheme. For example, choosing scheme 3
                // sends type 1.
                json.put("type", lastBlock);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            blockLoader.setParams(json);
            blockLoader.load(this);
        }
    }

    /**
     * Only what == 200 shows the "sent" toast. Other results from the share flow are ignored.
     */
    void handleShareSuccessMessage(Message msg) {
        switch (msg.what) {
            case 200:
                Toast.makeText(this, getString(R.string.sendok), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the cancellable "deleting" dialog, then sends the delete request. Success triggers the
     * full cleanup in the DELETE_SUCCESS case.
     */
    void sendDeletePublicAccountHttpRequest() {
        showAlert(DELETING_ALERT);

        if (deleteLoader == null) {
            deleteLoader = new DeleteAccountLoader();
            deleteLoader.setCallback(this);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("puid", publicAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        deleteLoader.setParams(json);
        deleteLoader.load(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int direction) {
        // Only a FLING_RIGHT closes the screen.
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * Both dialogs close on back but not on outside touches. Cancelling one finishes this screen
     * and posts the matching failure message, which dismisses the dialog and shows the failure
     * toast. The request already sent is not stopped here.
     */
    void showAlert(int alertType) {
        switch (alertType) {
            case ADDING_ALERT:
                addingAlert = ProgressDialog.show(this, null, getString(R.string.public_adding));
                addingAlert.setCancelable(true);
                addingAlert.setCanceledOnTouchOutside(false);
                addingAlert.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PublicAccountDetail.this.finish();
                        Message message = new Message();
                        message.what = ADD_FAIL;
                        mHandler.sendMessage(message);
                    }
                });
                break;
            case DELETING_ALERT:
                deletingAlert = ProgressDialog.show(this, null, getString(R.string.public_deleting));
                deletingAlert.setCancelable(true);
                deletingAlert.setCanceledOnTouchOutside(false);
                deletingAlert.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PublicAccountDetail.this.finish();
                        Message message = new Message();
                        message.what = DELETE_FAIL;
                        mHandler.sendMessage(message);
                    }
                });
                break;
        }
    }

    /**
     * Dismisses only dialogs that are still showing, then clears the field. onDestroy passes
     * ALL_ALERT so no dialog outlives the activity.
     */
    private void cancelAlert(int alertType) {
        switch (alertType) {
            case ADDING_ALERT:
                if (addingAlert != null && addingAlert.isShowing()) {
                    addingAlert.dismiss();
                    addingAlert = null;
                }
                break;
            case DELETING_ALERT:
                if (deletingAlert != null && deletingAlert.isShowing()) {
                    deletingAlert.dismiss();
                    deletingAlert = null;
                }
                break;
            case ALL_ALERT:
                if (addingAlert != null && addingAlert.isShowing()) {
                    addingAlert.dismiss();
                    addingAlert = null;
                }

                if (deletingAlert != null && deletingAlert.isShowing()) {
                    deletingAlert.dismiss();
                    deletingAlert = null;
                }
                break;
        }
    }

    @Override
    public void onSuccess(LoadRequest request, String response) {
        LogUtil.d(TAG, "onSuccess:" + response);
        Message message = mHandler.obtainMessage();
        if (request.getClass() == AddAccountLoader.class) {
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                if (json.has("contact")) {
                    // infoPublic is replaced here, before the message is handled, so ADD_SUCCESS
                    // saves and paints the server's copy of the account.
                    infoPublic = PublicAccountLogic.getInstance().parseAccount(json.getJSONObject("contact"));
                    message.what = ADD_SUCCESS;
                    mHandler.sendMessage(message);
                    return;
                } else {
                    if (json.has("code")) {
                        int code = json.getInt("code");
                        message.arg1 = code;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            message.what = ADD_FAIL;
            mHandler.sendMessage(message);
        } else if (request.getClass() == DeleteAccountLoader.class) {
            message.what = DELETE_SUCCESS;
            mHandler.sendMessage(message);
        } else if (request.getClass() == BlockSchemeLoader.class) {
            message.what = BLOCK_SUCCESS;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Static with a weak reference, so the task does not hold the activity. It reads the pin
     * status off the main thread and delivers it on the main thread only while the screen still
     * exists.
     */
    static class TopStatusTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<PublicAccountDetail> detailRef;
        private final int mChatType;
        private final long mChatId;

        TopStatusTask(PublicAccountDetail detail, int type, long chatcId) {
            this.detailRef = new WeakReference<PublicAccountDetail>(detail);
            mChatType = type;
            mChatId = chatcId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return ConversationManager.getInstance().getTopStatus(mChatId, mChatType);
        }

        @Override
        protected void onPostExecute(Integer aInteger) {
            PublicAccountDetail detail = detailRef.get();
            if (detail != null) {
                detail.onSetConversationTopStatusComplete(aInteger);
            }
        }
    }

    @Override
    public void onFailure(LoadRequest request, String error) {
        Message message = mHandler.obtainMessage();

        LogUtil.d(TAG, "onFailure:" + error);
        // A failed block request re-applies the stored scheme to the switch.
        if (request.getClass() == AddAccountLoader.class) {
            message.what = ADD_FAIL;
            message.obj = error;
            mHandler.sendMessage(message);
        } else if (request.getClass() == DeleteAccountLoader.class) {
            message.what = DELETE_FAIL;
            mHandler.sendMessage(message);
        } else if (request.getClass() == BlockSchemeLoader.class) {
            message.what = 327685;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infoPublic != null) {
            publicAccountId = infoPublic.getAccountId();
        }
    }

    @Override
    protected void onDestroy() {
        cancelAlert(ALL_ALERT);
        super.onDestroy();
    }
}
