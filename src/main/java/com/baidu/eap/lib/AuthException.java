package com.baidu.eap.lib;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.eap.lib.network.ApiResponse;
import com.baidu.hi.R;

/**
 * A failed auth call. The code is the server's reply code, or for a call that got no usable reply
 * the HTTP status or a negative transport code (-1 I/O, -2 timeout, -4 unknown host, -5 bad reply).
 */
public class AuthException extends Exception {
    /** The server's code for a session it no longer accepts: the user is logged out. */
    public static final int CODE_SESSION_INVALID = 401;

    private final int code;

    public AuthException(Context context, ApiResponse response) {
        super(TextUtils.isEmpty(response.getMsg())
                ? context.getString(R.string.alert_network_error) : response.getMsg());
        code = response.getCode();
    }

    public AuthException(Context context, int code) {
        super(context.getString(R.string.alert_network_error));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean shouldLogout() {
        return code == CODE_SESSION_INVALID;
    }
}
