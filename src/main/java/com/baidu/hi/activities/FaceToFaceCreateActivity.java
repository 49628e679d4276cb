/*
 * Creates a face-to-face group, either by fetching a code from the server or from a code the user
 * types in. The get-code button sends a throttled requestActiveCode. Results come back as messages
 * through the weakly held handler into handleMessage, and a returned code is passed straight to
 * createGroup. The isGetCode field records which path started the current creation, so the shared
 * failure messages appear under the get-code button or under the input box. A success message
 * opens FaceToFaceWaitActivity with the code and a temporary group id, and onResume clears input,
 * loading and errors whenever the screen returns.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.logic.FaceToFaceManager;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.widget.EditTextView;
import com.baidu.hi.widget.FaceToFaceCreateLoading;

import java.lang.ref.WeakReference;

/**
 * face to face create new group
 */
public class FaceToFaceCreateActivity extends BaseActivity
{
    private static final String TAG = "FaceToFaceCreateActivity";
    /**
     * Returned from initHandler; it forwards messages only while this activity is still reachable.
     */
    private final Handler mHandler = new FaceToFaceCreateHandler(this);

    ScrollView rootContainer;
    TextView tvGetCodeError;
    TextView tvInputError;
    private TextView tvGetCodeTips;
    private TextView tvInputTips;
    private Button btGetCode;
    private EditTextView editTextView;
    private FaceToFaceCreateLoading loading;

    //是否是获取激活码操作
    private boolean isGetCode = true;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_face_to_face_create;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setCustomizeNaviBar(R.id.navibar_layout);
        setStatusBarColor();
        super.onPostCreate(savedInstanceState);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void initView(Context context)
    {
        rootContainer = (ScrollView) findViewById(R.id.root_container);
        tvGetCodeTips = (TextView) findViewById(R.id.get_code_tips);
        btGetCode = (Button) findViewById(R.id.get_code_button);
        tvGetCodeError = (TextView) findViewById(R.id.get_error_msg);
        editTextView = (EditTextView) findViewById(R.id.code_root);
        tvInputTips = (TextView) findViewById(R.id.input_code_tips);
        tvInputError = (TextView) findViewById(R.id.input_error_msg);
        loading = (FaceToFaceCreateLoading) findViewById(R.id.loading);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Coming back to this screen, for example from the waiting screen, starts from an empty
        // input with no spinner or error.
        editTextView.reset();
        stopLoading();
        hideError();
    }

    @Override
    protected void initParam(Context context)
    {
        // The get-code tip is formatted with a number read from preferences.
        int num = PreferenceUtil.getFaceToFaceTipsNumber();
        tvGetCodeTips.setText(getString(R.string.face_to_face_get_code_tips, num));
        tvInputTips.setText(getString(R.string.face_to_face_input_code_tips));
    }

    @Override
    protected Handler initHandler()
    {
        return mHandler;
    }

    /**
     * Every branch ends with a break, so each message value triggers exactly one action; unlisted
     * values do nothing.
     */
    void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 262168: // 获取激活码
            {
                // Marks the get-code path, so later creation errors show under the button. The
                // loading spinner stays up because it is not stopped here.
                tvGetCodeError.setVisibility(View.INVISIBLE);
                isGetCode = true;

                //创建群组
                FaceToFaceManager.getInstance().createGroup((String) msg.obj);
                break;
            }
            // These three results only ever show under the get-code button, whatever isGetCode
            // holds.
            case 16416: // 获取激活码次数达到上限
            {
                showGetCodeError(R.string.face_to_face_get_code_out_limit);
                break;
            }
            case 16417: //请求激活码失败
            {
                showGetCodeError(R.string.face_to_face_create_failed);
                break;
            }
            case 16409: // 请求过于频繁
            {
                showGetCodeError(R.string.face_to_face_get_code_frequntly);
                break;
            }
            case 16418: // 激活码错误
            {
                // isGetCode picks the area. For example, after a typed code sendCode has set it
                // false, so the error appears under the input and the input is reset.
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_code_wrong);
                } else {
                    showInputError(R.string.face_to_face_create_code_wrong);
                }
                break;
            }
            case 16391: // 创建群组次数超限
            {
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_out_limit);
                } else {
                    showInputError(R.string.face_to_face_create_out_limit);
                }
                break;
            }
            case 16400: { // 创建失败
                if (isGetCode) {
                    showGetCodeError(R.string.face_to_face_create_failed);
                } else {
                    showInputError(R.string.face_to_face_create_failed);
                }
                break;
            }
            case 16390: {
                // 进入等待页面
                if (getCurrentFocus() != null) {
                    KeyboardUtil.hideKeyboard(getCurrentFocus());
                }
                Bundle data = msg.getData();
                // Forwards the code and temporary group id; getInt gives 0 if the id is missing.
                if (data != null) {
                    String code = data.getString("code");
                    int tmpGid = data.getInt("tmpGroupId");
                    Intent intent = new Intent(FaceToFaceCreateActivity.this, FaceToFaceWaitActivity.class);
                    intent.putExtra("code", code);
                    intent.putExtra("tmpGroupId", tmpGid);
                    startActivity(intent);
                }
                break;
            }
            // These message values simply close this screen.
            case 4124:
            case 12354:
            case 12403:
            case 16401: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示loading
     */
    void startLoading() {
        // Resets any running animation and the background before showing the spinner.
        if (loading != null) {
            loading.clearAnimation();
            loading.setBackgroundDrawable(null);
            loading.setVisibility(View.VISIBLE);
            loading.startLoading();
        }
    }

    private void stopLoading() {
        if (loading != null) {
            loading.stopLoading();

            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the typed code and stops loading. The scroll is posted so it runs after the newly
     * visible error has been laid out, bringing it into view at the bottom.
     */
    private void showInputError(@StringRes int strId){
        editTextView.reset();
        stopLoading();
        tvInputError.setText(strId);
        tvInputError.setVisibility(View.VISIBLE);
        rootContainer.post(new Runnable() {
            @Override
            public void run() {
                rootContainer.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Unlike showInputError, it leaves the input untouched and does not scroll.
     */
    private void showGetCodeError(@StringRes int strId){
        stopLoading();
        tvGetCodeError.setText(strId);
        tvGetCodeError.setVisibility(View.VISIBLE);
    }

    void hideError()
    {
        // The get-code error keeps its space (INVISIBLE), while the input error collapses (GONE).
        tvGetCodeError.setVisibility(View.INVISIBLE);
        tvInputError.setVisibility(View.GONE);
    }

    @Override
    protected void initListener(Context context)
    {
        btGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the error shows without a spinner or a request.
                if (!NetworkUtil.isConnected()) {
                    tvGetCodeError.setText(R.string.face_to_face_create_failed);
                    tvGetCodeError.setVisibility(View.VISIBLE);
                    return;
                }
                hideError();
                startLoading();
                // The ClickThrottle keyed on this class decides whether the request is actually
                // sent.
                if (ClickThrottle.of(FaceToFaceCreateActivity.class).isAllowed()) {
                    FaceToFaceManager.getInstance().requestActiveCode();
                }
            }
        });
        editTextView.setOnEditchangeListener(new EditTextView.OnEditChangeListener() {
            @Override
            public void onEditChange() {
                // Any edit clears the input error.
                tvInputError.setText("");
                tvInputError.setVisibility(View.GONE);
            }

            @Override
            public void onInputComplete(String content) {
                // Only content that passes isValidCode is sent; otherwise nothing happens.
                if (StringUtils2.isValidCode(content)) {
                    sendCode(content);
                    LogUtil.d(TAG, "content: " + content);
                }
            }
        });
    }

    /**
     * 发送激活码 创建
     */
    void sendCode(String code) {
        // When offline, the error goes under the input and no request is made. Otherwise errors,
        // keyboard and spinner are handled, and isGetCode is set false so failures are routed to
        // the input area.
        if (!NetworkUtil.isConnected()) {
            showInputError(R.string.face_to_face_create_failed);
            return;
        }

        LogUtil.d(TAG, "code: " + code);
        hideError();
        hideInputMethod();
        startLoading();

        isGetCode = false;
        // 创建群组
        FaceToFaceManager.getInstance().createGroup(code);
    }

    private void hideInputMethod() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputManager != null && currentFocus != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly forced.
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Passes each message to the activity only while the weak reference still holds it.
     */
    private static class FaceToFaceCreateHandler extends Handler {
        private final WeakReference<FaceToFaceCreateActivity> activityRef;

        FaceToFaceCreateHandler(FaceToFaceCreateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FaceToFaceCreateActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
