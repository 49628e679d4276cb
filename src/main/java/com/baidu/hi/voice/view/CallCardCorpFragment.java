/*
 * Renders the card for an in-progress voice call and keeps it in step with the call. onCreate
 * hands the current CallSession to a CallCardCorpPresenter. That presenter then drives the screen
 * through the CallCardView callbacks below. Those callbacks dereference the widgets that
 * onViewCreated binds, so they only work after the view exists. Button taps go back to the
 * presenter or to InCallPresenter. Contact and group lookups run on TaskExecutor and post their
 * results back with runOnUiThread. Two pieces of state are shared between methods: the
 * dialKeyboardShown flag (keypad toggle and showDialDigit) and the saved top margins
 * (applySmallLayoutMargins and restoreLayoutMargins).
 */
package com.baidu.hi.voice.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.devicelinkage.logic.DeviceLinkageManager;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.ContactEntity;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.GroupMemberLogic;
import com.baidu.hi.logic.HolyCardLogic;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.CallCardCorpPresenter;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.call.PresenterFactory;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.utils.NameAbbreviator;
import com.baidu.hi.voice.utils.VoiceConfig;
import com.baidu.hi.voice.utils.VoipTimeouts;
import com.baidu.hi.voice.utils.VoiceDaemon;
import com.baidu.hi.voice.utils.VoiceUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the CallCardView callbacks for the staff call card layout. Most callbacks only switch
 * visibility, text or RelativeLayout rules on widgets bound in onViewCreated.
 */
public class CallCardCorpFragment extends BaseCallCardFragment implements CallCardCorpPresenter.CallCardView{

    /**
     * Mirrors which of dialCardLayout and callCardLayout is showing. The keypad click listener
     * flips it, and showDialDigit reads it to decide whether the keypad must be opened first.
     */
    boolean dialKeyboardShown = false;// 拨号台收起
    /**
     * Holds the card's top margin from before applySmallLayoutMargins changed it.
     * restoreLayoutMargins treats zero as nothing saved.
     */
    private int savedCallCardTopMargin = 0;
    /**
     * Holds the members list top margin from before the navigation bar adjustment. It stays zero
     * when no navigation bar height was found.
     */
    private int savedMembersTopMargin = 0;

    /**
     * Returns this fragment as the view side of the call, using the same object as
     * getCallCardView.
     */
    @Override
    public CallView getPresenter() {
        return getCallCardView();
    }

    /**
     * Each call builds a new CallCardCorpPresenter through createPresenter.
     */
    @Override
    public PresenterFactory getPresenterFactory() {
        return createPresenter();
    }

    public CallCardCorpPresenter.CallCardView getCallCardView() {
        return this;
    }

    public CallCardCorpPresenter createPresenter() {
        return new CallCardCorpPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the presenter knows the activity and current call before
        // any widget exists. The session may be null if no call is active, and it is passed on as
        // is.
        CallSession callSession = InCallPresenter.getInstance().getCall();
        ((CallCardCorpPresenter) getCallPresenter()).setCallInfo(getActivity(), callSession);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Always inflates the staff call card layout. Every view id looked up in onViewCreated
        // must exist in it.
        int layoutId = R.layout.voice_call_card_staff;
        return inflater.inflate(layoutId, container, false);
    }

    private Button transferButton;
    private Button backButton;
    private TextView smallCallCardTitle;
    TextView freeDataTitleTips;// 语音免流量提示
    private TextView roomIdText;
    private Button addConfMemberButton;

    private LinearLayout callDescLayout;
    private TextView callDesc1;
    private TextView callDesc2;
    LinearLayout callCardLayout; //主布局

    private SimpleDraweeView headerIcon;
    SimpleDraweeView doublePhoneHeadIcon;
    TextView displayNameText;
    private TextView callCardTitle;
    private TextView callCardDescText;
    private View multiConfMembersList;
    private LinearLayout incomingMembersLayout;
    private LinearLayout forwardPstnLayout;
    LinearLayout dialCardLayout; //拨号台布局
    Button dialKeyboardButton;    // 拨号台开关
    EditText inputNumberEdit; // 呼出数字
    DialKeyboardLayout dialKeyboard; // 拨号台
    private RelativeLayout.LayoutParams callCardTitleParams;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = (Button) view.findViewById(R.id.call_card_back);
        transferButton = (Button) view.findViewById(R.id.call_card_transfer);
        callCardTitle = (TextView) view.findViewById(R.id.call_card_title);
        // Keeps the title's own LayoutParams object. showStatus later edits its bottom margin in
        // place.
        callCardTitleParams = (RelativeLayout.LayoutParams) callCardTitle.getLayoutParams();
        smallCallCardTitle = (TextView) view.findViewById(R.id.small_call_card_title);
        freeDataTitleTips = (TextView) view.findViewById(R.id.free_data_title_tips_in_corp_call_card);
        // Initial state of the free data tip. showSpeaking and updateFreeDataTitleRule later
        // change its visibility and position.
        if (HolyCardLogic.getInstance().isHolyCardActive()) {
            freeDataTitleTips.setVisibility(View.VISIBLE);
        } else {
            freeDataTitleTips.setVisibility(View.GONE);
        }
        addConfMemberButton = (Button)view.findViewById(R.id.btnAddConfMember);

        callDescLayout = (LinearLayout)view.findViewById(R.id.layout_call_desc);
        callDesc1 = (TextView)view.findViewById(R.id.call_desc_1);
        callDesc2 = (TextView)view.findViewById(R.id.call_desc_2);
        callCardLayout = (LinearLayout)view.findViewById(R.id.layout_call_card);
        headerIcon = (SimpleDraweeView) view.findViewById(R.id.call_card_header_icon);
        doublePhoneHeadIcon = (SimpleDraweeView) view.findViewById(R.id.double_phone_num_head);
        displayNameText = (TextView) view.findViewById(R.id.call_card_display_name);
        callCardDescText = (TextView)view.findViewById(R.id.call_card_desc);
        multiConfMembersList = view.findViewById(R.id.multi_conf_members_list_when_incoming);
        incomingMembersLayout = (LinearLayout) view.findViewById(R.id.call_card_incoming_members_layout);
        roomIdText = (TextView)view.findViewById(R.id.room_id);
        // Only the click listener needs this button, so it stays a local variable.
        Button forwardPstnButton = (Button)view.findViewById(R.id.forward_pstn);
        forwardPstnLayout = (LinearLayout) view.findViewById(R.id.ll_forward_pstn);

        addConfMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CallCardCorpPresenter) getCallPresenter()).inviteMember();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallCardCorpPresenter) getCallPresenter()).goBack();
            }
        });
        forwardPstnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CallCardCorpPresenter) getCallPresenter()).forwardToPstn(4);
            }
        });
        dialCardLayout = (LinearLayout)view.findViewById(R.id.layout_dial_card);
        //语音-拨号面板
        dialKeyboardButton = (Button) view.findViewById(R.id.btn_dial_keyboard);
        inputNumberEdit = (EditText) view.findViewById(R.id.tv_input_num);
        // With TYPE_NULL no soft keyboard edits this field. Its text only grows through the dial
        // keypad listener below.
        inputNumberEdit.setInputType(InputType.TYPE_NULL);
        dialKeyboard = (DialKeyboardLayout) view.findViewById(R.id.dial_keyboard);
        // The record toggle and the room id are hidden unconditionally on this card.
        ToggleButton recordVoipButton = (ToggleButton)view.findViewById(R.id.record_voip);
        recordVoipButton.setVisibility(View.GONE);
        roomIdText.setVisibility(View.GONE);

        dialKeyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallSession callSession = InCallPresenter.getInstance().
                        getCall();
                // The keypad toggles only during a double call. In any other call the tap does
                // nothing, and that includes the performClick from showDialDigit.
                if (callSession != null && callSession.isDouble()) {
                    // Swaps the keypad panel and the call card in place, so exactly one of them is
                    // visible after each tap. Opening the keypad also re-applies the current
                    // stream type through showVolume.
                    if (!dialKeyboardShown) {
                        dialCardLayout.setVisibility(View.VISIBLE);
                        callCardLayout.setVisibility(View.GONE);
                        dialKeyboardButton.setBackgroundResource(R.drawable.voice_double_call_dial_btn_selected);
                        dialKeyboardShown = true;
                        showVolume(VoiceConfig.getInstance().getStreamType());
                    } else {
                        dialCardLayout.setVisibility(View.GONE);
                        callCardLayout.setVisibility(View.VISIBLE);
                        dialKeyboardButton.setBackgroundResource(R.drawable.voice_double_call_dial_btn);
                        dialKeyboardShown = false;
                    }
                }
            }
        });
        dialKeyboard.setKeyPressedListener(new DialKeyboardLayout.DialKeyListener() {
            @Override
            public void onKeyPressed(char key) {
                // Appends the pressed key to the shown digits, moves the cursor to the end, then
                // sends the same key as a DTMF tone. For example, the text "12" and key '3' become
                // "123", and the tone for '3' is sent.
                StringBuilder dtmfDial = new StringBuilder(inputNumberEdit.getText().toString()).append(key);
                inputNumberEdit.setText(dtmfDial);
                inputNumberEdit.setSelection(inputNumberEdit.getText().length());
                InCallPresenter.getInstance().sendDTMF(key);
            }

            @Override
            public void onKeyLongPressed(char key) {
            }
        });
        // 转移到互播
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CallSession callSession = InCallPresenter.getInstance().getCall();
                if (callSession == null) {
                    return;
                }
                // On the caller's side the transfer is not attempted; only a toast is shown.
                if(callSession != null && callSession.isCallerSide()) {
                    //互播版本较低 提示
                    ToastUtil.showToast(getString(R.string.transfer_to_hibox_has_low_version));
                } else {
                    final List<Long> memberIds = new ArrayList<>();
                    // Sets a static field on DeviceLinkageManager before the transfer. The value
                    // is visible to any other code that reads it.
                    DeviceLinkageManager.source = 6;
                    // The transfer list holds one entry, the id of the current call.
                    memberIds.add(callSession.getId());
                    // 首次点击转交到互播按钮，弹出转交引导文案
                    if (PreferenceUtil.getHiboxTransferGuideShown() == 0) {
                        DialogManager.getInstance().showAlertDialog(
                                getString(R.string.transfer_to_hibox_guid_title),
                                getString(R.string.transfer_to_hibox_guid_msg),
                                getString(R.string.button_know2),
                                new DialogManager.DialogCallback() {
                                    @Override
                                    public boolean leftLogic() {
                                        PreferenceUtil.setHiboxTransferGuideShown(1);
                                        DeviceLinkageManager.getInstance().transferToHibox(getContext(), memberIds, null);
                                        BusinessReport.reportHiboxTransfer(2);
                                        return true;
                                    }

                                    @Override
                                    public boolean rightLogic() {
                                        return true;
                                    }
                                });
                    } else {
                        // Once the guide has been confirmed, the transfer starts at once and is
                        // reported with the same value as in the dialog path.
                        DeviceLinkageManager.getInstance().transferToHibox(getContext(), memberIds, null);
                        BusinessReport.reportHiboxTransfer(2);
                    }
                }
            }
        });
        // Read again here because the listener's local session is scoped to the click handler.
        final CallSession callSession = InCallPresenter.getInstance().getCall();
        // Only calls that are not multi-party start with the card moved up. setCallTimeVisible
        // restores the margins once the call becomes multi-party.
        if (callSession != null && !callSession.isMultiParty()) {
            // 单人通话,会话框显示在屏幕上方
            applySmallLayoutMargins();
        }
    }

    /**
     * 应用小屏布局顶边距
     */
    private void applySmallLayoutMargins() {
        // callCardLayout顶部边距
        RelativeLayout.LayoutParams callCardLp = (RelativeLayout.LayoutParams) callCardLayout.getLayoutParams();
        // Saves the margin before overwriting it, so restoreLayoutMargins can put it back when the
        // call turns multi-party.
        savedCallCardTopMargin = callCardLp.topMargin;//记录原长度
        callCardLp.topMargin = (int) getResources().getDimension(R.dimen.call_card_top_margin_small);
        // 检测并调整多方通话成员列表顶部边距,避免虚拟按键遮挡
        Resources resources = getResources();
        // Looks up the platform's navigation_bar_height dimension by name. The resulting pixel
        // size decides whether the bar correction applies.
        int navigationBarIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = resources.getDimensionPixelSize(navigationBarIdentifier);
        if (navigationBarHeight > 0) {
            callCardLp.topMargin = (int) getResources().getDimension(R.dimen.call_card_top_margin_small) - navigationBarHeight;
            RelativeLayout.LayoutParams membersLp = (RelativeLayout.LayoutParams) multiConfMembersList.getLayoutParams();
            // Only saved inside this branch. Without a navigation bar the members margin is never
            // touched, and the saved value stays 0.
            savedMembersTopMargin = membersLp.topMargin;//记录原长度
            int membersMarginTop = 30;//间距 虚拟按键
            membersLp.topMargin = dip2px(getContext(), membersMarginTop);
        }

    }

    /**
     * 恢复小屏布局顶边距
     */
    private void restoreLayoutMargins() {
        // callCardLayout顶部边距
        RelativeLayout.LayoutParams callCardLp = (RelativeLayout.LayoutParams) callCardLayout.getLayoutParams();
        if (savedCallCardTopMargin != 0) {
            callCardLp.topMargin = savedCallCardTopMargin;
        }
        // 检测并恢复多方通话成员列表顶部边距
        Resources resources = getResources();
        int navigationBarIdentifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = resources.getDimensionPixelSize(navigationBarIdentifier);
        if (navigationBarHeight > 0) {
            RelativeLayout.LayoutParams membersLp = (RelativeLayout.LayoutParams) multiConfMembersList.getLayoutParams();
            if (savedMembersTopMargin != 0) {
                membersLp.topMargin = savedMembersTopMargin;
            }
        }
    }

    /**
     * dp转换成px
     */
    private static int dip2px(Context context, float dpValue) {
        return context == null ? -1 :
                (int) (context.getResources().getDisplayMetrics().density * dpValue + 0.5f);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Released before the base teardown while the keypad view is still attached.
        dialKeyboard.release();
        super.onDestroyView();
    }

    @Override
    public void showDurationEnded() {
        // Only logs; the card itself does not change when the duration ends.
        LogUtil.voip("CallCardCorpFragment", "showLowVersion");
    }

    @Override
    public void showStatus(boolean enabled, String value) {
        // Hiding the status also hides the invite button. Showing it does not bring that button
        // back; setInviteVisible controls that.
        if (enabled) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            // 呼出成员按钮
            addConfMemberButton.setVisibility(View.GONE);
        }

        // The sub-status line is cleared here each time; showSubStatus shows it again.
        smallCallCardTitle.setVisibility(View.INVISIBLE);
        callCardTitle.setText(value);
        // showMembers adds one horizontal row per avatar row to incomingMembersLayout, so this
        // count grows with the number of rows. The title sits closer (140dp) when the members list
        // is showing and has more than two children, and 180dp otherwise.
        if (multiConfMembersList.getVisibility() == View.VISIBLE
                && incomingMembersLayout.getChildCount() > 2) {
            //多人通话时，标题的底部间距
            callCardTitleParams.bottomMargin = ToastUtil.dip2px(140);
        } else {
            //单人通话时，标题的底部间距
            callCardTitleParams.bottomMargin = ToastUtil.dip2px(180);
        }

        // A null or empty status text counts as a title with no text, so the free data tip is
        // centred rather than placed beside the title.
        updateFreeDataTitleRule(value == null || value.isEmpty());
    }

    @Override
    public void showSubStatus(boolean enabled, String value) {
        if (enabled) {
            smallCallCardTitle.setText(value);
            smallCallCardTitle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the line's space in the layout, so the title does not shift.
            smallCallCardTitle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showName(boolean enabled, String value) {
        if (enabled) {
            displayNameText.setVisibility(View.VISIBLE);
            displayNameText.setText(value);
        } else {
            displayNameText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showWaitingText(boolean enabled, String value) {
        if (enabled) {
            callCardDescText.setVisibility(View.VISIBLE);
            callCardDescText.setText(value);
        } else {
            callCardDescText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showHint(String hint, String detail) {
        // Sets both lines directly. Whether they show depends on setHintVisible.
        callDesc1.setText(hint);
        callDesc2.setText(detail);
    }

    @Override
    public void setInviteVisible(boolean visible) {
        // Showing the invite button also moves the transfer and dial buttons to its left. Hiding
        // it only puts the dial button back against the parent's right edge.
        if (visible) {
            final CallSession currentCall = InCallPresenter.getInstance().getCall();
            // Group members are prefetched in the background for a non-double call with a non-zero
            // id, and only when the group found under that id has flagM equal to 1.
            if (!currentCall.isDouble() && !VoiceUtils.isZeroValue(currentCall.getId())) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the TaskExecutor thread and touches no views, so it does not
                        // post back to the UI thread.
                        Group g = GroupLogic.getInstance().getGroup(currentCall.getId());
                        if (g != null && g.flagM == 1) {
                            LogUtil.d("CallCardCorpFragment", "提前拉取群成员");
                            GroupMemberLogic.getInstance().loadGroupMembers(currentCall.getId());
                        }
                    }
                });
            }
            addConfMemberButton.setVisibility(View.VISIBLE);
            updateTransferButtonRule(true);
            updateDialButtonRule(true);
        } else {
            addConfMemberButton.setVisibility(View.GONE);
            updateDialButtonRule(false);
        }
    }

    /**
     * 当有呼出成员按钮的时候，调整转交到互播的布局
     *
     * @param visible true，有呼出成员按钮
     */
    private void updateTransferButtonRule(boolean visible) {
        // Nothing is changed while the transfer button is hidden, and setDoubleControlsVisible always
        // hides it.
        if (transferButton.getVisibility() == View.VISIBLE) {
            // Anchors the button left of the invite button and clears the right-edge rule, since
            // both rules cannot apply together. Passing 0 as the anchor removes a rule.
            if (visible) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) transferButton.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.btnAddConfMember);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                transferButton.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) transferButton.getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                transferButton.setLayoutParams(lp);
            }
        }
    }

    /**
     * 当有呼出成员按钮的时候，调整电话按钮的布局
     *
     * @param visible true，有呼出成员按钮
     */
    private void updateDialButtonRule(boolean visible) {
        // Same rule swap as updateTransferButtonRule, but applied whether or not the dial button
        // is visible.
        if (visible) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dialKeyboardButton.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, R.id.btnAddConfMember);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            dialKeyboardButton.setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dialKeyboardButton.getLayoutParams();
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            dialKeyboardButton.setLayoutParams(lp);
        }
    }

    @Override
    public void setHintVisible(boolean showCallHint) {
        // The PSTN forward row is always hidden here, whichever way the hint goes. setForwardPstnVisible
        // can show it again.
        forwardPstnLayout.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the hint area's space, so the widgets around it do not
        // move.
        if (showCallHint) {
            callDescLayout.setVisibility(View.VISIBLE);
        } else {
            callDescLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showCallDuration(String value) {
        callCardTitle.setText(value);
        // A running duration always counts as title text, so the free data tip moves next to the
        // title.
        updateFreeDataTitleRule(false);
    }

    @Override
    public SimpleDraweeView getAvatarView() {
        return headerIcon;
    }

    @Override
    public ResizeOptions getAvatarImageOptions() {
        // Returns null before onViewCreated has bound headerIcon. Otherwise both sides use the
        // px_175 dimension.
        ResizeOptions mImageOptions = null;
        if (headerIcon != null) {
            Resources resource = headerIcon.getResources();
            int imageRadius = resource.getDimensionPixelSize(R.dimen.px_175);
            mImageOptions = new ResizeOptions(imageRadius, imageRadius);
        }
        return mImageOptions;
    }

    @Override
    public void setCallTimeVisible(boolean visible) {
        if (visible) {
            final CallSession callSession = InCallPresenter.getInstance().getCall();
            if (callSession != null && callSession.isMultiParty()) {
                // A multi-party call that is not a double call gets its original margins back,
                // undoing the move applied in onViewCreated.
                if (!callSession.isDouble()) {
                    restoreLayoutMargins();
                }
                ConferenceMember confMember = callSession.getOutgoingMember();
                if (confMember != null && confMember.isPhoneMember()) {
                    // 双方通话中显示四位手机号码头像
                    headerIcon.setVisibility(View.INVISIBLE);
                    doublePhoneHeadIcon.setVisibility(View.VISIBLE);
                    final String phoneNumber = confMember.phoneNumber;
                    String textStr = "";
                    // The avatar text is the number's last four digits. For example, a number
                    // ending 1234 gives "1234". A shorter or null number is used whole, and null
                    // becomes "" when the avatar is loaded. The name line always shows the full
                    // number at first.
                    if (phoneNumber != null && phoneNumber.length() >= 4) {
                        textStr = phoneNumber.substring(phoneNumber.length() - 4);
                        displayNameText.setText(phoneNumber);
                    } else {
                        textStr = phoneNumber;
                        displayNameText.setText(phoneNumber);
                    }
                    //规定大小 和 头像一样
                    Resources resources = doublePhoneHeadIcon.getResources();
                    int imageRadius = resources.getDimensionPixelSize(R.dimen.px_175);
                    ResizeOptions imageOptions = new ResizeOptions(imageRadius, imageRadius);
                    ImageLoader.getInstance().loadContactAvatarInternal(doublePhoneHeadIcon, textStr == null ? "" : textStr, R.drawable.ic_default_headicon1, imageOptions);

                    //设置电话名称为企业联系人的名称
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            final ContactEntity contactEntity
                                    = ContactManager.getInstance().findByPhone(phoneNumber);
                            if (contactEntity != null && EappManager.getInstance().isCorpAuthed() && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int defaultIcon = -1;
                                        // A contact of type 2 gets one default icon and every
                                        // other type gets another. The avatar text is the
                                        // abbreviated contact name, or the abbreviated number when
                                        // the name is empty.
                                        if (contactEntity.getType() == 2) {
                                            defaultIcon = R.drawable.ic_default_headicon2;
                                        } else {
                                            defaultIcon = R.drawable.ic_default_headicon9;
                                        }
                                        displayNameText.setText(StringUtils2.isNotEmpty(contactEntity.getName()) ? contactEntity.getName() : phoneNumber);
                                        String abbreviate = NameAbbreviator.abbreviateName(StringUtils2.isNotEmpty(contactEntity.getName()) ? contactEntity.getName() : phoneNumber);
                                        ImageLoader.getInstance().loadContactAvatar(doublePhoneHeadIcon, abbreviate == null ? "" : abbreviate, defaultIcon);
                                    }
                                });
                            }
                        }
                    });
                    // Returns early so the normal avatar stays INVISIBLE while the number avatar
                    // is shown.
                    return;
                }
            }
            headerIcon.setVisibility(View.VISIBLE);
        } else {
            headerIcon.setVisibility(View.GONE);
            // 双方通话中显示四位手机号码头像
            doublePhoneHeadIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMicOn(boolean enabled) {
        // Turning the mic state off hides the members list as well as the card. Turning it on
        // brings back only the card.
        if (enabled) {
            callCardLayout.setVisibility(View.VISIBLE);
        } else {
            callCardLayout.setVisibility(View.GONE);
            multiConfMembersList.setVisibility(View.GONE);
        }
    }

    @Override
    public void showConnectedLayout() {
        multiConfMembersList.setVisibility(View.GONE);
    }

    @Override
    public void showSpeaking(final boolean isSpeaking, final CallSession.CallDirection direction) {
        // Posting through a view runs the update on the UI thread, whichever thread the presenter
        // calls from.
        backButton.post(new Runnable() {
            @Override
            public void run() {
                // The tip shows only when speaking and the free data card is active, so silence
                // hides it even when the card is active.
                if (isSpeaking && HolyCardLogic.getInstance().isHolyCardActive()) {
                    freeDataTitleTips.setVisibility(View.VISIBLE);
                } else {
                    freeDataTitleTips.setVisibility(View.GONE);
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public synchronized void showMembers(boolean enabled, List<ConferenceMember> members) {
        if (multiConfMembersList.getVisibility() == View.VISIBLE) {
            return;
        }
        // The grid is hidden when disabled, when there are no members, or when the only member is
        // the current user.
        if (!enabled || members.isEmpty() || (members.size() == 1 && members.get(0).imid == AccountManager.getInstance().getCurrentImid())/*头像去除本人*/) {
            // 没有成员或者只有一个成员且是自己，则隐藏成员信息布局
            multiConfMembersList.setVisibility(View.GONE);
            return;
        }

        // Removes the current user's entries from the caller's own list, so that list is shorter
        // after this call.
        Iterator<ConferenceMember> iterator = members.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().imid == AccountManager.getInstance().getCurrentImid()) {
                iterator.remove();
            }
        }

        // childCount first becomes the number of rows, with at most five avatars per row.
        // memberSize then becomes the avatars per row, which spreads members evenly. Example: 7
        // members give 7/5 + 1 = 2 rows and 7/2 + 1 = 4 per row, so the rows hold 4 and 3. 5
        // members give one row of 5.
        int memberSize = members.size();
        int childCount = 5;

        // 行数
        if (memberSize % childCount == 0) {
            childCount = memberSize / childCount;
        } else {
            childCount = memberSize / childCount + 1;
        }
        // 每行的头像数
        if (childCount == 0) {
            return;
        } else if (memberSize % childCount == 0) {
            memberSize = memberSize / childCount;
        } else {
            memberSize = memberSize / childCount + 1;
        }

        LinearLayout parent = null;
        int line = 0;
        for (int index = 0; index < members.size(); index++) {
            ConferenceMember confMember = members.get(index);
            if (confMember.imid == AccountManager.getInstance().getCurrentImid()/*自己，不看*/) {
                continue;
            }

            // If the fragment loses its context during the loop, the rows already added stay but
            // the list is never made visible.
            if (getContext() == null) {
                return;
            }

            final SimpleDraweeView memberAvatar = new SimpleDraweeView(getContext());
            Resources resources = getContext().getResources();
            // Each avatar is a square of the hw_0 dimension with a 5dp margin on every side. The
            // same size is used for image decoding.
            int hWidth = resources.getDimensionPixelOffset(R.dimen.hw_0);
            LinearLayout.LayoutParams lpAvatar = new LinearLayout.LayoutParams(hWidth, hWidth);
            int leftMargin = dip2px(getContext(), 5);
            lpAvatar.leftMargin = leftMargin;
            lpAvatar.rightMargin = leftMargin;
            lpAvatar.topMargin = leftMargin;
            lpAvatar.bottomMargin = leftMargin;
            memberAvatar.setLayoutParams(lpAvatar);
            final ResizeOptions memberImageOptions = new ResizeOptions(hWidth, hWidth);
            if (!confMember.isPhoneMember()) {
                // Members with an account get their photo through the call's query helper. Phone
                // members get a text avatar after a background contact lookup.
                InCallPresenter.getInstance().getQueryHelper().findContactPhoto(confMember.imid, memberAvatar, memberImageOptions);
            } else {
                final String phoneNumber = confMember.phoneNumber;
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final ContactEntity contactEntity
                                = ContactManager.getInstance().findByPhone(phoneNumber);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A found contact with corporate authorisation shows its
                                    // abbreviated name, or the abbreviated number if the name is
                                    // empty. Type 2 contacts get a different default icon from all
                                    // other types. Otherwise the last four digits are shown, or
                                    // the whole number when it is shorter.
                                    if (contactEntity != null && EappManager.getInstance().isCorpAuthed()) {
                                        // 显示电话号码简写
                                        String abbreviatePhoneNumber =
                                                NameAbbreviator.abbreviateName(
                                                        !TextUtils.isEmpty(contactEntity.getName()) ?
                                                                contactEntity.getName() : phoneNumber);
                                        int defaultIcon = -1;
                                        if (contactEntity.getType() == 2) {
                                            defaultIcon = R.drawable.ic_default_headicon2;
                                        } else {
                                            defaultIcon = R.drawable.ic_default_headicon9;
                                        }
                                        ImageLoader.getInstance().loadContactAvatarInternal(memberAvatar, abbreviatePhoneNumber, defaultIcon, memberImageOptions);
                                    } else {
                                        // 显示四位手机号码
                                        String textStr = "";
                                        if (phoneNumber != null && phoneNumber.length() >= 4) {
                                            textStr = phoneNumber.substring(phoneNumber.length() - 4);
                                        } else {
                                            textStr = phoneNumber;
                                        }
                                        ImageLoader.getInstance().loadContactAvatarInternal(memberAvatar, textStr == null ? "" : textStr, R.drawable.ic_default_headicon1, memberImageOptions);
                                    }
                                }
                            });
                        }
                    }
                });
                memberAvatar.setVisibility(View.VISIBLE);
            }
            // A new horizontal row starts whenever the index is a multiple of the per-row count.
            // With 4 per row, rows start at indices 0 and 4. Only rows after the first get
            // explicit match_parent/wrap_content params.
            if (index % memberSize == 0) {
                parent = new LinearLayout(getContext());
                parent.setOrientation(LinearLayout.HORIZONTAL);
                line++;
                if (line > 1) {
                    parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                incomingMembersLayout.addView(parent);
            }
            if (parent != null) {
                parent.addView(memberAvatar);
            }
        }
        // Made visible only after every avatar has been added. That visible state is what blocks
        // later calls.
        multiConfMembersList.setVisibility(View.VISIBLE);
    }

    @Override
    public void setForwardPstnVisible(boolean enabled) {
        // setHintVisible always hides this row, so this call must come after it for the row to
        // stay visible.
        forwardPstnLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDoubleControlsVisible(boolean enabled) {
        transferButton.setVisibility(View.GONE);
    }

    @Override
    public void setManagerVisible(boolean enabled) {
        // The dial button needs four things together: the flag, corporate authorisation, the
        // calling_panel module enabled, and a screen that is not large. For top managers, it
        // additionally needs topmgrShowDialPanel to equal 1.
        if (enabled && EappManager.getInstance().isCorpAuthed()
                && EappConfig.getInstance().isModuleEnabled("calling_panel") && !ToastUtil.isLargeScreen(getContext())) {
            if (EappManager.getInstance().isTopManager()) {
                if (VoipTimeouts.topmgrShowDialPanel == 1) {
                    dialKeyboardButton.setVisibility(View.VISIBLE);
                } else {
                    dialKeyboardButton.setVisibility(View.GONE);
                }
            } else {
                dialKeyboardButton.setVisibility(View.VISIBLE);
            }
        } else {
            dialKeyboardButton.setVisibility(View.GONE);
        }
    }
    @Override
    public void showVolume(int streamType) {
        if (dialKeyboard != null) {
            // Passes 8 to the keypad when the stream type is 4, and 0 for every other stream type.
            // Nothing happens before the keypad is bound.
            dialKeyboard.setStreamType(streamType == 4 ? 8 : 0);
        }
    }

    @Override
    public void showDialDigit(final char keyCode) {
        // Runs on the UI thread through VoiceDaemon because it may click and press views.
        VoiceDaemon.getInstance().runUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialKeyboard != null) {
                    if(!dialKeyboardShown) {
                        // Opens the keypad through the toggle's click handler so the flag,
                        // backgrounds and stream type stay in step. Outside a double call the
                        // keypad stays closed, yet the key is still pressed.
                        dialKeyboardButton.performClick();
                    }
                    dialKeyboard.pressKey(keyCode);
                }
            }
        });
    }

    // 更新免费标题提示位置
    @SuppressLint("ObsoleteSdkInt")
    private void updateFreeDataTitleRule(boolean isGroupCallAlone) {
        if (HolyCardLogic.getInstance().isHolyCardActive()) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) freeDataTitleTips.getLayoutParams();
            if (isGroupCallAlone) {
                // case 1. 无文本标题, 居中
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // removeRule and setMarginStart need API 17. Older versions clear a rule with
                // addRule(verb, 0) and set the left margin instead. With no text, the tip is
                // centred with a zero margin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.removeRule(RelativeLayout.END_OF);
                    lp.setMarginStart(dip2px(getContext(), 0));
                } else {
                    lp.addRule(RelativeLayout.RIGHT_OF, 0);
                    lp.leftMargin = dip2px(getContext(), 0);
                }
            } else {
                // case 2. 有文本标题, 在右侧并紧贴文本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp.setMarginStart(dip2px(getContext(), 4));
                    lp.addRule(RelativeLayout.END_OF, R.id.call_card_title);
                } else {
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    lp.leftMargin = dip2px(getContext(), 4);
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.call_card_title);
                }
            }
        }
    }
}
