/*
 * Makes a URL in message text clickable. On tap it adds a scheme if the URL has none, lets
 * OpenAppLogic handle it first and otherwise opens it through ToastUtil.openUrl. It also draws the
 * link in the app's link colour.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

public class LinkSpan extends ClickableSpan {

    private String mUrl;
    private final Context context;

    /**
     * 构造函数
     * @param context contex
     * @param url url
     */
    public LinkSpan(Context context, String url) {
        this.context = context;
        this.mUrl = url;
    }

    @Override
    public void onClick(@NonNull View widget) {
        LogUtil.i("UrlSpanListener", "SplitMsg::ClickableSpan::onClick ");

        if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://") && !mUrl.startsWith("ftp://")) {
            mUrl = "http://" + mUrl;
        }
        if (!OpenAppLogic.getInstance().handleAppUrl(context, mUrl)) {
            ToastUtil.openUrl(context, mUrl, null);
        }
        // This check runs after the URL is opened and only sets the origin flag when the fixed QR
        // path appears.
        if (mUrl.contains("im.chat.example/api/qr?p=")) {
            BeepOrigin.getInstance().setFromChatLink(true);
        }

    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(context.getResources().getColor(R.color.c_1));
    }
}
