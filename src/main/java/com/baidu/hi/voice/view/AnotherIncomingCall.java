/*
 * Full-screen dialog for a second incoming call that arrives while the app is busy. In mode 1
 * (dialogType 1) it shows the inviter's avatar and name with reject and answer/join buttons. In
 * mode 2 it asks the user to confirm ending the current call before joining the new one. The
 * buttons run a DialogManager.DialogCallback, and a true result from it closes the screen. The
 * activity registers with InCallPresenter in onStart, unregisters in onDestroy, and reports when
 * it becomes visible or hidden in onResume and onPause.
 */
package com.baidu.hi.voice.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callprotocol.ConferenceInfo;
import com.baidu.hi.voice.callrequest.CallResult;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoCache;
import com.baidu.hi.voice.utils.ContactsAsyncHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

/**
 * 另一路通话通知界面
 */
public class AnotherIncomingCall extends Activity {

    private SimpleDraweeView headerIcon;
    /**
     * Snapshot of the other call's info, taken from InCallPresenter each time the dialog is
     * refreshed; reject and accept read it later.
     */
    ConferenceInfo incomingCall;
    TextView displayName;
    DialogManager.DialogCallback dialogListener;

    private TextView dialogTitle;
    private TextView dialogMsg;
    private Button dialogLeftBtn;
    private Button dialogRightBtn;
    /**
     * 1 means answer/reject mode and 2 means the confirm-hang-up hint; it is read only by
     * refreshDialog and initListener.
     */
    private int dialogType = 1;
    /**
     * Set once either button's action has run.
     */
    boolean actionTaken = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 锁屏显示、解锁并点亮屏幕
        getWindow().addFlags(6848512);
        setContentView(R.layout.voice_incoming_another_call);
        initView();
        refreshDialog();
        initListener();
    }

    private void initView() {
        dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogLeftBtn = (Button) findViewById(R.id.dialog_left_bt);
        dialogRightBtn = (Button) findViewById(R.id.dialog_right_bt);
        dialogMsg = (TextView) findViewById(R.id.dialog_msg);

        headerIcon = (SimpleDraweeView) findViewById(R.id.header_icon);
        displayName = (TextView) findViewById(R.id.display_name);
    }


    private void refreshDialog() {
        // This is read again on every refresh, so a mode switch shows the call info current at
        // that moment.
        incomingCall = InCallPresenter.getInstance().getAnotherCallInfo();

        dialogTitle.setText(getString(R.string.voice_call_title, com.baidu.hi.utils.AppUtil.getAppName(this)));
        if (dialogType == 1) {
            dialogMsg.setVisibility(View.GONE);

            headerIcon.setVisibility(View.VISIBLE);
            displayName.setVisibility(View.VISIBLE);

            dialogLeftBtn.setText(getString(R.string.reject));

            // A two-party call is answered, while a conference is joined; the same test later
            // picks how the avatar and name are looked up.
            if (incomingCall.getConnType() == CallSession.ConfType.doubleParty) {
                dialogRightBtn.setText(getString(R.string.voice_call_answer));
            } else {
                dialogRightBtn.setText(getString(R.string.voice_call_join));
            }

            int imageSize = headerIcon.getResources().getDimensionPixelSize(R.dimen.px_120);
            final ResizeOptions resizeOptions = new ResizeOptions(imageSize, imageSize);
            ContactInfoCache queryHelper = InCallPresenter.getInstance().getQueryHelper();
            if (incomingCall.getConnType() == CallSession.ConfType.doubleParty) {
                queryHelper.findDoubleConfInfo(incomingCall.getInviter(), headerIcon, resizeOptions, false,
                        new ContactsAsyncHelper.DoubleConfInfoCallback() {
                            @Override
                            public void onDoubleConfInfo(ContactInfoCache.ContactInfo confCacheItem, boolean fromCache) {
                                // The name arrives in a callback, so the label may stay empty
                                // until the lookup finishes.
                                displayName.setText(confCacheItem.displayName);
                            }
                        });
            } else {
                queryHelper.findMultiConfInfoByCid(3, incomingCall.getCid(),
                        incomingCall.getId(), incomingCall.getInviter(), headerIcon, resizeOptions,
                        new ContactsAsyncHelper.MultiConfInfoCallback() {

                            @Override
                            public void onMultiConfInfo(ContactInfoCache.ConfCacheItem confCacheItem, boolean fromCache) {
                                displayName.setText(confCacheItem.tipText);
                            }
                        });
            }
        } else if (dialogType == 2) {
            dialogMsg.setVisibility(View.VISIBLE);

            headerIcon.setVisibility(View.GONE);
            displayName.setVisibility(View.GONE);

            dialogLeftBtn.setText(getString(R.string.voice_call_cancel));
            dialogRightBtn.setText(getString(R.string.voice_call_confirm));

            dialogMsg.setText(getString(R.string.voice_accept_another_incoming_call_hint));
        }
    }

    private void initListener() {
        if (dialogType == 1) {
            dialogListener = new DialogManager.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    final long delay;
                    // With no current call the accept is only delayed: 200 ms if no in-call screen
                    // exists, or 1500 ms if one is still present. With a current call the screen
                    // switches to the hang-up hint.
                    if (InCallPresenter.getInstance().getCall() == null) {
                        if (InCallPresenter.getInstance().getInCallActivity() == null) {
                            delay = 200L;
                        } else {
                            delay = 1500L;
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CallHandler.getInstance().acceptAnotherIncomingCall(incomingCall.getUpgradeLevel());
                            }
                        }, delay);
                    } else {
                        switchToAcceptHint();
                    }

                    actionTaken = true;
                    // Returning false keeps this screen open after an answer, both while the
                    // delayed accept is pending and in the hint mode.
                    return false;
                }

                @Override
                public boolean leftLogic() {
                    reject();
                    actionTaken = true;
                    return true;
                }
            };
        } else if (dialogType == 2) {
            dialogListener = new DialogManager.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    //先挂断当前通话
                    InCallPresenter.getInstance().endCall(5,
                            true, false);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //再发送加入会话的申请
                            CallHandler.getInstance().acceptAnotherIncomingCall(incomingCall.getUpgradeLevel());
                        }
                    }, 1500L);
                    actionTaken = true;
                    return true;
                }

                @Override
                public boolean leftLogic() {
                    reject();
                    actionTaken = true;
                    return true;
                }
            };
        }
        // A callback exists only for dialogType 1 or 2; for any other value the buttons get no
        // listener.
        if (dialogListener != null) {
            dialogLeftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialogListener.leftLogic()) {
                        finish();
                    }
                }
            });
            dialogRightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialogListener.rightLogic()) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lets InCallPresenter reach this screen; the reference is cleared in onDestroy.
        InCallPresenter.getInstance().setAnotherIncomingCallActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().onAnotherIncomingCallUiShowing(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InCallPresenter.getInstance().onAnotherIncomingCallUiShowing(false);
    }

    @Override
    protected void onDestroy() {
        InCallPresenter.getInstance().setAnotherIncomingCallActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored, so the dialog can only be left through its buttons.
        return;
    }

    void reject() {
        CallHandler callHandler = InCallPresenter.getInstance().getCallHandler();
        long targetId;
        // A two-party rejection targets the inviter's IM id, and a conference rejection targets
        // the conference id.
        if (incomingCall.getConnType() == CallSession.ConfType.doubleParty) {
            targetId = incomingCall.getInviter().imid;
        } else {
            targetId = incomingCall.getId();
        }
        callHandler.reject(new CallResult(incomingCall.getConnType(), targetId, incomingCall.getCid(), -1,
                3, true));
    }

    void switchToAcceptHint() {
        // The mode is set to 2 only while the dialog is redrawn and the buttons are rebound. It
        // then returns to 1, but the buttons keep the mode-2 callbacks until initListener runs
        // again.
        dialogType = 2;
        refreshDialog();
        initListener();

        dialogType = 1;
    }
}
