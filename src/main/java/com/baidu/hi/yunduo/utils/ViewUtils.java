/*
 * Static helpers for login screens: they wire clear buttons and password visibility toggles to
 * input fields and fill a tip text view, in one case with a clickable span that pops back to the
 * SMS login page. They also format phone numbers and display names, show or hide views, and fetch
 * a bitmap over HTTP. Listeners set here hold their views directly; only the span holds its
 * context weakly.
 */
package com.baidu.hi.yunduo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.login.LoginFlowCallback;
import com.baidu.hi.yunduo.watcher.SimpleTextWatcher;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewUtils {

    /**
     * 清除按钮功能 清除输入框文字
     * @param editText 需要清除的输入框
     * @param clearButton 点击清除文本的按钮
     */
    public static void bindClearButton(final EditText editText, final View clearButton) {
        // With a missing view the method returns silently and attaches no listeners.
        if (editText == null || clearButton == null) {
            return;
        }
        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE keeps the button's layout space, so the field does not shift as text
                // appears or clears.
                clearButton.setVisibility(TextUtils.isEmpty(editText.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // This replaces any focus listener already set on the field; the button shows only while
        // the field has focus and holds text.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearButton.setVisibility(hasFocus && !TextUtils.isEmpty(editText.getText().toString())
                        ? View.VISIBLE : View.INVISIBLE);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged above, which then hides the button.
                editText.setText(null);
            }
        });
    }

    /**
     * 获取输入框中的手机号, 按需加上"+"前缀
     */
    public static String getPhoneText(TextView phoneText, boolean hasRegionPrefix) {
        // Every '+' is stripped, not only a leading one; for example " +8613800 " becomes
        // "8613800", and with the prefix flag it becomes "+8613800".
        String text = phoneText.getText().toString().trim().replace("+", "");
        return hasRegionPrefix ? "+"+ text : text;
    }

    /**
     * 处理设置输入框下方提示语 根据不同类型来查看
     * @param editText 输入框
     * @param type 类型
     * @param prefix 前缀 比如 验证码已发送 或者 很抱歉 找不到相关网络
     */
    public static void applyTipsText(@NonNull final TextView editText, final LoginFlowCallback callback, int type, String prefix) {
        final Context context = editText.getContext();
        if (context == null) {
            return;
        }
        // Type 458 shows prefix, a fixed line and a clickable link; 426 ignores prefix and shows
        // the picture-verify hint; any other type shows prefix alone.
        switch (type) {
            case 458: {
                SpannableString spanSms = new SpannableString(context.getString(R.string.unregister_phone_tips_second));
                // The span covers the whole second string, so all of that tail is the tap target.
                spanSms.setSpan(new LoginSmsSpan(context, callback), 0, spanSms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editText.setFocusable(true);
                editText.setClickable(true);
                editText.setText(new SpannableStringBuilder(prefix)
                        .append(context.getString(R.string.unregister_phone_tips_first))
                        .append(spanSms));
                // ClickableSpan only receives taps with LinkMovementMethod set, and the
                // transparent highlight stops a colored box from showing on press.
                editText.setMovementMethod(LinkMovementMethod.getInstance());
                editText.setHighlightColor(Color.TRANSPARENT);
            }
                break;
            case 426:
                editText.setText(context.getString(R.string.login_input_hint_verify_pic));
                break;
            default:
                editText.setText(prefix);

        }
    }

    /**
     * 绑定密码可视开关
     */
    public static void bindPasswordToggle(@NonNull final AppCompatEditText passwordEditText, @NonNull final CheckBox showPwdCheckbox) {

        showPwdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the password is shown in plain text, and plain text never gets the
                // extra spacing.
                if (isChecked) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    setPasswordSpacing(passwordEditText, false);
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Masked text gets spacing only when it has characters, the same rule the text
                    // watcher below applies.
                    setPasswordSpacing(passwordEditText, !passwordEditText.getText().toString().isEmpty());
                }
                // Moves the cursor back to the end after the transformation changes, so typing
                // continues after the last character.
                passwordEditText.setSelection(passwordEditText.getText().length());
                // 切换密码可见模式后, 重新请求焦点
                passwordEditText.requestFocus(View.FOCUS_RIGHT);
            }
        });
        passwordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // 只要用户进行了输入, 就需要调节间距
                setPasswordSpacing(passwordEditText, s.length() != 0 && !showPwdCheckbox.isChecked());
            }
        });
    }

    // 设置密码框的间距
    private static void setPasswordSpacing(AppCompatEditText passwordEditText, boolean needSpacing) {
        if (needSpacing) {
            // Letter spacing is in ems; 0.2 widens the masked dots, and 0 restores normal spacing.
            passwordEditText.setLetterSpacing(0.2F);
        } else {
            passwordEditText.setLetterSpacing(0F);
        }
    }

    /**
     * show views
     */
    public static void show(@NonNull View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide views
     */
    public static void hide(@NonNull View... views) {
        for (View view : views) {
            // GONE also removes the views from layout, unlike the INVISIBLE used for the clear
            // button.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 下载并解码图片
     */
    public static Bitmap downloadBitmap(String url) {
        // Stays null on any failure, so callers must handle a null bitmap.
        Bitmap result = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // Opens a blocking network connection, so Android requires this to run off the main
            // thread.
            URL requestUri = new URL(url);
            conn = (HttpURLConnection) requestUri.openConnection();
            // A 6 * 1000 = 6000 ms limit applies to the connect step.
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            is = conn.getInputStream();
            // decodeStream yields null when the bytes are not a decodable image.
            result = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream and disconnects even when connect or decode
            // threw.
            IoUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 格式化电话号码
     * @param phoneNumber 待格式化的电话号码
     * @return 格式化的显示，比如：+86 XXX XXXX XXXX，若原始号码长度不够，返回的格式可能不太好看
     */
    public static String formatPhoneNumber(String regionCode, String phoneNumber) {
        // Numbers shorter than 11 characters get no spaces; for example ("86", "12345") gives
        // "+8612345".
        if (phoneNumber.length() < 11) {
            return "+" + regionCode + phoneNumber;
        }
        // For example ("86", "13800138000") gives "+86 138 0013 8000"; characters past the
        // eleventh are dropped.
        return "+" + regionCode + " " + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3, 7) + " " + phoneNumber.substring(7, 11);
    }

    /**
     * 判断手机号以及区号是否为空，为空返回false
     * @param user 用户信息
     * @return false为空
     */
    public static boolean isRegionComplete(UserInfo2 user) {
        // True only when user is non-null and both region and phone are non-empty.
        return ((null != user) && (!TextUtils.isEmpty(user.getCountryOrRegion())) && (!TextUtils.isEmpty(user.getPhone())));
    }

    public static String getDisplayNameSuffix(UserInfo2 user) {
        // The corporate member name wins when the corp id is positive, the user is a corp user and
        // the member's name is non-empty; otherwise the nickname is used, and "" if that is empty
        // too. user must be non-null.
        if (0 < user.getCorpId() && user.isCorpUser() && user.getCorpMember() != null) {
            final String displayName = user.getCorpMember().getName();
            if (!TextUtils.isEmpty(displayName)) {
                return ", " + displayName;
            }
        }
        // The result carries a leading separator; for example nickname "Li" gives ", Li".
        return !TextUtils.isEmpty(user.nickname) ? ", " + user.nickname : "";
    }

    /**
     * Held inside the TextView's text, so it keeps the context only through a weak reference and
     * does not hold it alive.
     */
    private static class LoginSmsSpan extends ClickableSpan {
        private WeakReference<Context> contextRef;
        private LoginFlowCallback callback;

        private LoginSmsSpan(Context context, LoginFlowCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            final Context context = contextRef.get();
            // Acts only while the context is still reachable and a callback was given; otherwise
            // the tap does nothing.
            if (context != null && callback != null) {
                callback.popToFragment("LoginBySmsFragment");
            }
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            final Context context = contextRef.get();
            if (context != null) {
                // Draws in color c1 without the default link underline; once the context is gone,
                // the default link style stays.
                textPaint.setColor(context.getResources().getColor(R.color.c1));
                textPaint.setUnderlineText(false);
            }
        }
    }
}
