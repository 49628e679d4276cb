/*
 * Sends a request to join a group, with a verify code when one is required. initView reads the
 * group name and imId and immediately asks SystemMessageLogic to start the join; answers come back
 * to handler, which shows or hides the verify-code area and stores the VerifyResponse that a send
 * needs. The forward button checks the typed code, then sends the request with the typed message,
 * and isClick blocks a second send until a result arrives. Most results close the screen with a
 * toast.
 */
package com.baidu.hi.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.logic.SystemMessageLogic;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.NaviBar;

/**
 * 申请加群的申请信息发送界面
 */
public class SendGroupValidateMsg extends BaseActivity {

    private final static String TAG = "SendGroupValidateMsg";
    private NaviBar naviBar;//导航条
    //组信息
    long imId;
    private String name;
    
    RelativeLayout verifyCodeBody;
    /**
     * Set by messages 776 and 777; while it is null, pressing forward only shows a network-failure
     * toast.
     */
    VerifyResponse verifyResponse;

    TextView msgCount, inputError;
    EditText validateMsg,verifyCode;
    private TextView friendName;
    ImageView verifyVodeimg;
    String code;
    /**
     * Send guard: cleared when a request is sent and set again by each result message, or at once
     * when there is no response to send.
     */
    boolean isClick = true;

    @Override
    protected int getLayoutId() {
        return R.layout.send_validate_msg;
    }

    @Override
    protected void initView(Context context) {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        imId = intent.getLongExtra("imId", 0);
        // The join is requested before the views are bound; its answers arrive through the handler
        // that initHandler returns.
        SystemMessageLogic.getInstance().requestJoinGroup(imId);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        validateMsg = ((EditText)findViewById(R.id.sys_validate_msg));
        msgCount = ((TextView)findViewById(R.id.validate_msg_count));
        verifyVodeimg = ((ImageView)findViewById(R.id.verifycode_img));
        verifyCode = ((EditText)findViewById(R.id.verifycode_edit));
        inputError = ((TextView)findViewById(R.id.input_error_msg));
        friendName = (TextView) findViewById(R.id.name);
        verifyCodeBody = (RelativeLayout) findViewById(R.id.dialog_middle);
    }


    @Override
    protected void initParam(Context context) {
        String front = context.getResources().getString(R.string.join_group_msg1);
        String rear = context.getResources().getString(R.string.join_group_msg2);
        // The group name is shown when present, otherwise the numeric imId.
        if (name != null && name.length() > 0) {
            // The highlight starts right after the front text; with front "Join " and name "Team"
            // it spans characters 5 to 9.
            setTextColor(friendName, front + name + rear, name, front.length());
        } else {
            setTextColor(friendName, front + imId + rear, String.valueOf(imId), front.length());
        }

    }

    private void setTextColor(TextView tag, String totalStr, String str, int postion) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(totalStr);
        // str must sit at postion inside totalStr, or the span covers the wrong text or falls
        // outside it.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.add_friend_blue_name)), postion, postion + str.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tag.setText(spannable);
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 776:
                // A code is required: the input area is shown and the response is kept for
                // sending.
                verifyCodeBody.setVisibility(View.VISIBLE);
                verifyResponse = (VerifyResponse) msg.obj;
                break;
            case 12309:
            	// These results end the attempt: the screen closes with a matching toast and the
            	// send guard is reset.
            	finish();
                ToastUtil.showToast(R.string.sendok);
                isClick=true;
                break;
            case 12310://需要申请
            	finish();
                ToastUtil.showToast(R.string.join_group_response_waitagree);
                isClick=true;
                break;
            case 12311:// 群满了
            	finish();
                ToastUtil.showToast(R.string.join_group_response_listovnum);
                isClick=true;
                break;
            case 12312://群不让申请
            	finish();
                ToastUtil.showToast(R.string.join_group_response_blocked);
                isClick=true;
                break;
            case 12313://群人数过多
            	finish();
                ToastUtil.showToast(R.string.join_group_response_ovnum);
                isClick=true;
                break;
            case 12320://操作过快
            	finish();
                ToastUtil.showToast(R.string.join_group_response_repeatop);
                isClick=true;
                break;
            case 12321://申请被拒
            	finish();
                ToastUtil.showToast(R.string.join_group_response_rejected);
                isClick=true;
                break;
            case 18:// 验证码图片已更新
                // obj carries the url of the refreshed image; it is compared with the pending
                // response's verifyUrl.
                String imidstr = (String) msg.obj;
                // Only the image of the pending verify response is shown; a path in msg.obj that
                // does not match its url is ignored.
                if (SystemMessageLogic.pendingResponse != null && imidstr.equals(SystemMessageLogic.pendingResponse.verifyUrl)) {
                    // The image is decoded from a fixed file path, not from the path in the
                    // message.
                    Bitmap bitmap = BitmapFactory.decodeFile("/data/data/com.baidu.hi.yunduo/v_code.jpg");
                    verifyVodeimg.setImageBitmap(bitmap);
                }
                break;
            case 97:
            	// The error text is shown and a new join request is made, which brings a new code,
            	// and sending is allowed again.
            	inputError.setVisibility(View.VISIBLE);
            	SystemMessageLogic.getInstance().requestJoinGroup(imId);
            	isClick=true;
            	break;
            case 770:
            	// arg1 selects the toast; codes other than 455 and 283 get the generic
            	// send-failure text.
            	finish();
                switch(msg.arg1){
                case 455://已解散
                    ToastUtil.showToast(R.string.group_has_been_disbaned);
                    break;
                case 283://无法加入企业群
                    ToastUtil.showToast(R.string.group_cannot_join_corp_group);
                    break;
                default:
                    ToastUtil.showToast(R.string.chat_send_fail);
                    break;
                }
                isClick=true;
                break;
            case 777://返回值更改
                // No code is needed: the input area is hidden, so forward skips the code checks.
                verifyCodeBody.setVisibility(View.GONE);
                verifyResponse = (VerifyResponse) msg.obj;
                break;
            default:
                break;
            }
        }

    };


    @Override
    protected Handler initHandler() {
        return handler;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initListener(Context context) {
    	msgCount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Tapping the counter clears the message.
				validateMsg.setText("");
			}
    	});
    	validateMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left out of 60; 12 typed characters show "48".
                msgCount.setText(60 - s.length()+"");
            }

        
        });
        verifyVodeimg.setOnClickListener(new View.OnClickListener() {         
            @Override
            public void onClick(View v) {
                // Offline, a toast is shown and no new request is made.
                if (!NetworkUtil.isConnected()) {
                    ToastUtil.showToast(R.string.chat_net_fail);
                } else {
                    SystemMessageLogic.getInstance().requestJoinGroup(imId);
                }
            }
        });
        naviBar.setTitle(getString(R.string.add_group));
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, pressing forward does nothing at all.
                if(NetworkUtil.isConnected()){
	                // The code is only checked while the code area is visible; it must be
	                // non-empty and at least 4 characters after trimming.
	                if(verifyCodeBody.getVisibility()!=View.GONE) {
	                	code = verifyCode.getText().toString().trim();
	                    if (code.isEmpty()) {
	                    	ToastUtil.showToast(R.string.verify_code_not_null);
	                        return;
	                    }else if (code.length()<4) {
	                    	ToastUtil.showToast(R.string.verify_code_length_short);
	                        return;
	                    }else {
	                    	// The typed code goes into the response that sendJoinRequest will
	                    	// send.
	                    	if(verifyResponse!=null)
	                    		verifyResponse.verifyCode=code;
	                    }
	                }
                	if(isClick){
	                	isClick=false;
	                	KickOutUtil.checkKickOut();
	                	// Without a stored response no request can be built, so the guard is reset
	                	// and a toast is shown.
	                	if(verifyResponse != null){
	                		SystemMessageLogic.getInstance().sendJoinRequest(verifyResponse, imId, validateMsg.getText().toString());
	                		InputMethodManager imm;
			                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			                if (imm != null)
			                    imm.hideSoftInputFromWindow(verifyCode.getWindowToken(), 0);
	    				}else{
	    					isClick=true;
	    					ToastUtil.showToast(R.string.chat_net_fail);
	    				}
                	}
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
		// Every touch is routed through the base class's dispatchTouchProcess instead of the
		// default dispatch.
		return dispatchTouchProcess(ev);
	}
    
    @Override
    protected void checkFling(int direction) {
    	// Only a fling to the right closes the screen here.
    	if(direction == FLING_RIGHT){
    		finish();
    	}
    }

    public void buttonChangeVerifyClick(View v) {
        // Makes the same join request as initView and the image click.
        SystemMessageLogic.getInstance().requestJoinGroup(imId);
    }
}
