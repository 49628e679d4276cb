package com.baidu.eap.lib;

import android.content.Context;

import com.baidu.eap.lib.network.ApiResponse;

/**
 * A login the server refused until an image captcha for captchaKey is solved.
 */
public class NeedCaptchaException extends AuthException {
    private final String captchaKey;

    public NeedCaptchaException(Context context, ApiResponse response, String captchaKey) {
        super(context, response);
        this.captchaKey = captchaKey;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }
}
