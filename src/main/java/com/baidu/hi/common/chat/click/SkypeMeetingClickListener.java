/*
 * Builds and shows a list dialog of ways to join a meeting from a dial-in number and a link, then
 * acts on the chosen entry. onClick dismisses any open popup and passes the fields set by the
 * three-argument constructor to showMeetingOptions, which can also be called directly with its own
 * values. For an in-app call the number is split into a phone part and a conference id; the link
 * can be opened or copied.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.ActivityLauncher2;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.voice.call.InCallPresenter;

import java.util.ArrayList;

/**
 * Skype 入会卡片点击
 *
 */
public class SkypeMeetingClickListener implements View.OnClickListener {

    private Context mContext;
    private String phone;
    private String url;

    public SkypeMeetingClickListener() {
    }

    public SkypeMeetingClickListener(Context context, String phone, String url) {
        this.mContext = context;
        this.phone = phone;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        PopupManager.getInstance().dismiss();
        showMeetingOptions(phone, url, mContext);
    }

    public void showMeetingOptions(final String phoneNum, final String url, final Context context) {

        final ArrayList<String> options = new ArrayList<String>();
        final String joinByIntertnet_call = context.getResources().getString(
                R.string.join_by_intertnet_call);
        final String dial_by_phone = context.getResources().getString(
                R.string.dial_by_phone);
        final String join_by_skype = context.getResources().getString(
                R.string.join_by_skype);
        final String copy_skype_link = context.getResources().getString(
                R.string.copy_skype_link);

        // Phone options come first and link options second, so list positions follow that order.
        // With an empty phone and a link that is empty or "-", options stays empty.
        String str = null;
        if (!TextUtils.isEmpty(phoneNum)) {
            options.add(joinByIntertnet_call);
            str = String.format(dial_by_phone, phoneNum);
            options.add(str);
        }
        if (!TextUtils.isEmpty(url)) {
            // A link of "-" adds no link options.
            if (!url.equals("-")) {
                options.add(join_by_skype);
                options.add(copy_skype_link);
            }
        }
        final String[] items = new String[options.size()];
        DialogManager.getInstance().showListDialog(
                context,
                context.getResources().getString(R.string.skype_meeting_card_title),
                options.toArray(items), true, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        // Entries are matched by their resource text. The dial entry is the only
                        // one formatted with the number, so it is the one that reaches the final
                        // else.
                        String item = options.get(position);
                        if (item.equals(joinByIntertnet_call)) {
                            String phoneString = phoneNum;
                            String confID = "";
                            // Parentheses are removed and the text after ",," becomes the
                            // conference id. For example, "(010)123,,456" gives phone "010123" and
                            // id "456". Without ",," the whole cleaned number is used and confID
                            // stays empty.
                            if (phoneString != null && phoneString.contains("(")) {
                                phoneString = phoneString.replace("(", "");
                            }
                            if (phoneString != null && phoneString.contains(")")) {
                                phoneString = phoneString.replace(")", "");
                            }
                            if (phoneString != null && phoneString.contains(",,")) {
                                phoneString = phoneString
                                        .substring(0, phoneString.indexOf(",,"));
                                confID = phoneNum.substring(phoneNum.indexOf(",,") + 2);
                            }
                            InCallPresenter.getInstance().createDoubleCallWithSid(phoneString, 12, confID);
                        } else if (item.equals(join_by_skype)) {
                            ToastUtil.openUrl(context, url, null);
                        } else if (item.equals(copy_skype_link)) {
                            ClipboardUtil.copyText(context, url);
                            ToastUtil.showToast(context.getResources().getString(
                                    R.string.qr_diaplay_copy_success));
                        } else {
                            // The dialer gets the untouched number, with parentheses and ",,"
                            // still in it.
                            ActivityLauncher2.dialPhone(context, phoneNum);
                        }
                    }
                });
    }
}
