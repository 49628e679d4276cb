package com.baidu.hi.voice.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;
import com.baidu.hi.voice.callprotocol.StatusNotify;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;

import java.util.List;

/**
 * The call screen: the call card of a double call or the member grid of a conference, shown over
 * the lock screen while the call is on.
 */
public class InCallActivity extends BaseActivity {
    private FrameLayout container;
    private Fragment shown;
    private View answerButton;
    private View declineButton;
    private View hangupButton;

    @Override
    protected int getLayoutId() {
        return R.layout.voice_in_call;
    }

    @Override
    protected void initView(Context context) {
        container = (FrameLayout) findViewById(R.id.in_call_container);
        answerButton = findViewById(R.id.in_call_answer);
        declineButton = findViewById(R.id.in_call_decline);
        hangupButton = findViewById(R.id.in_call_hangup);
    }

    @Override
    protected void initListener(Context context) {
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallSession call = InCallPresenter.getInstance().getCall();
                if (call != null) {
                    InCallPresenter.getInstance().handleCreateResult(CallHandler.getInstance().acceptCall(call.getSessionIndex()));
                }
            }
        });
        // a ringing call is declined, a call under way hung up
        View.OnClickListener endListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InCallPresenter.getInstance().endCall(1, false, false);
            }
        };
        declineButton.setOnClickListener(endListener);
        hangupButton.setOnClickListener(endListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InCallPresenter.getInstance().setInCallActivity(this);
        CallSession call = InCallPresenter.getInstance().getCall();
        if (call != null) {
            updateUiLayout(call);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the notification's hang-up button opens this screen with "notification_hangup": the call
        // ends once the card (attached in onStart) shows it, as after the screen's own Hang up
        if (getIntent().getBooleanExtra("notification_hangup", false)) {
            InCallPresenter.getInstance().endCall(1, false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        InCallPresenter.getInstance().onInCallUiShowing(true);
    }

    @Override
    protected void onPause() {
        InCallPresenter.getInstance().onInCallUiShowing(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismissPendingDialogs();
        InCallPresenter.getInstance().setInCallActivity(null);
        super.onDestroy();
    }

    /**
     * Answer and Decline while the call rings, Hang up after; the call card for a double call or a
     * conference that rings (naming who calls), the member grid for a conference
     */
    public void updateUiLayout(CallSession call) {
        boolean ringing = call.getState() == CallSession.CallState.incomingRinging;
        answerButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        hangupButton.setVisibility(ringing ? View.GONE : View.VISIBLE);
        boolean multi = call.getConfType() == CallSession.ConfType.multi && !ringing;
        if (shown != null && (shown instanceof ConferenceFragment) == multi) {
            return;
        }
        shown = multi ? new ConferenceFragment() : new CallCardCorpFragment();
        getSupportFragmentManager().beginTransaction().replace(container.getId(), shown).commitAllowingStateLoss();
    }

    /** shows the screen over the lock screen while in call */
    public void dismissKeyguard(boolean inCall) {
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        if (inCall) {
            getWindow().addFlags(flags);
        } else {
            getWindow().clearFlags(flags);
        }
    }

    /** closes the dialogs open over the call screen */
    public void dismissPendingDialogs() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /** a poor network on either side is told once per report */
    public void onStatusNotify(StatusNotify status) {
        if (status.getNetStatus() != 0) {
            ToastUtil.showToast(R.string.alert_bad_network_and_check);
        }
    }

    public void showCalleeState(List<ConferenceMember> members) {
        if (shown instanceof ConferenceFragment && shown.isAdded()) {
            ((ConferenceFragment) shown).updateMembers(members, false);
        }
    }

    public void onFreeDataStatusChanged(boolean showToast, boolean isFree, boolean ecoModeOn) {
        if (showToast && isFree) {
            ToastUtil.showToast(R.string.free_data_already_free);
        }
    }
}
