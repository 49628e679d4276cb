package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.baidu.hi.activities.FriendData;
import com.baidu.hi.activities.GroupInfo;
import com.baidu.hi.activities.PublicAccountDetail;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.PublicAccount;

/**
 * The app's QR codes: a link to the web server naming a person (chat type 1), a group (2), a
 * topic (6) or a public account (7), so that other scanners open a page and this app opens the profile.
 */
public class QrCodeHandler {

    private static final QrCodeHandler instance = new QrCodeHandler();

    public static QrCodeHandler getInstance() {
        return instance;
    }

    public String buildQrContent(int chatType, long id, String name) {
        return Uri.parse(Constant.WEB_SERVER_URL + "/qr").buildUpon()
                .appendQueryParameter("type", String.valueOf(chatType))
                .appendQueryParameter("id", String.valueOf(id))
                .appendQueryParameter("name", name != null ? name : "")
                .build().toString();
    }

    /**
     * Opens what a scanned code names: the app's own codes open the profile, other links the
     * browser, and any other text is shown so that it can be copied.
     */
    public void handleQrResult(Activity activity, String result) {
        if (result == null) {
            return;
        }
        Uri uri = Uri.parse(result.trim());
        if (result.trim().startsWith(Constant.WEB_SERVER_URL + "/qr") && uri.getQueryParameter("id") != null) {
            long id;
            try {
                id = Long.parseLong(uri.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                DialogManager.getInstance().showCopyDialog(activity, null, result);
                return;
            }
            Intent intent;
            if ("1".equals(uri.getQueryParameter("type"))) {
                intent = new Intent(activity, FriendData.class);
                intent.putExtra("info_type", 1);
                intent.putExtra(FriendData.IMID_TAG, id);
            } else if ("7".equals(uri.getQueryParameter("type"))) {
                PublicAccount account = new PublicAccount();
                account.setAccountId(id);
                intent = new Intent(activity, PublicAccountDetail.class);
                intent.putExtra("account", account);
            } else {
                intent = new Intent(activity, GroupInfo.class);
                intent.putExtra("chat_intent_chatId", id);
                intent.putExtra("name", uri.getQueryParameter("name"));
            }
            activity.startActivity(intent);
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            DialogManager.getInstance().showCopyDialog(activity, null, result);
        }
    }
}
