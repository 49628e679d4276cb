/*
 * Opens the target of a link shared in a chat message. Plain http(s) URLs are reported through
 * KickOutUtil and then opened in one of three ways: as an enterprise or group app page, as an
 * in-app URL handled by OpenAppLogic, or as a generic web page through ToastUtil.openUrl. Any
 * other string is parsed as a JSON array of per-terminal app entries and opened through
 * EappConfig. If parsing throws, the raw string is loaded in HiAppActivity_ instead.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.R;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappMsgUrlJsonEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.utils.KickOutUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity_;

import java.util.List;
import java.util.Locale;

public class ChatItemShareHandler {
    public void handleShareUrl(
            final Context context,
            final long msgkey, final int type,
            final String url,
            final String shareMsgContent,
            final String hiAppId) {
        // A null or empty url does nothing, not even logging.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        LogUtil.d("ChatItemShare", url);

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                List<EappMsgUrlJsonEntity> list = JSON.parseArray(url,
                        EappMsgUrlJsonEntity.class);
                if (list != null) {
                    for (EappMsgUrlJsonEntity entity : list) {
                        if (entity == null) {
                            continue;
                        }
                        // The terminal is lowercased with the default locale so that "Android" or
                        // "MOBILE" match; a null terminal compares as null and never matches.
                        if ("android".equals(entity.getTerminal() == null ? entity.getTerminal()
                                :
                                entity.getTerminal().toLowerCase(Locale.getDefault()))
                                ||
                                "mobile".equals(entity.getTerminal() == null ? entity.getTerminal()
                                        :
                                        entity.getTerminal().toLowerCase(Locale.getDefault()))) {
                            if (!TextUtils.isEmpty(entity.getAgentid())) {
                                try {
                                    // A non-numeric agentid throws here; the inner catch prints it
                                    // and the loop moves on to the next entry.
                                    long pbotId = Long.parseLong(entity.getAgentid());
                                    // Without corp authorization the whole call stops with a
                                    // toast, even if later entries remain.
                                    if (!EappManager.getInstance().isCorpAuthed()) {
                                        Toast.makeText(context, R.string.open_eapp_noauth,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Stops at the first entry that EappConfig reports as opened;
                                    // a false result goes on to the next entry.
                                    if (EappConfig.getInstance().openEapp(context, pbotId,
                                            entity.getType(), entity.getUrl())) {
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when the list is null or empty, or when no entry opened, so a single
                // failure toast covers all of these.
                Toast.makeText(context, R.string.open_eapp_fail, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // Reached when JSON parsing, or anything outside the inner try, throws. The raw
                // string is then opened as a root web app page with type 0.
                KickOutUtil.report("#" + com.baidu.hi.common.AccountManager.getInstance().getCurrentImid() + "#"+url);
                Intent intent = new Intent(context,
                        HiAppActivity_.class);
                if (!TextUtils.isEmpty(shareMsgContent)) {
                    intent.putExtra("common_webview_intent_share",
                            shareMsgContent);
                }
                intent.putExtra("hi_app_url", url);
                intent.putExtra("is_root", true);
                intent.putExtra("type", 0);
                context.startActivity(intent);
            }
        } else {
            // Reports the current account imid together with the url, in the form "#imid#url",
            // before anything is opened.
            KickOutUtil.report("#" + com.baidu.hi.common.AccountManager.getInstance().getCurrentImid() + "#"+url);
            final Bundle args = new Bundle();
            if (!TextUtils.isEmpty(shareMsgContent)) {
                args.putString("common_webview_intent_share",
                        shareMsgContent);
            }

            // Only a positive digit string selects the app lookup; for example "0", "" or "-5"
            // fall through to OpenAppLogic.
            if (!TextUtils.isEmpty(hiAppId) && !"0".equals(hiAppId) && TextUtils.isDigitsOnly(hiAppId)) {
                long appId = Long.parseLong(hiAppId);
                // The lookup is asynchronous. hiAppKey is added to the shared args bundle only
                // after an app is found.
                EappConfig.getInstance().loadEapp(appId, new EappConfig.EappCallback2() {
                    @Override
                    public void onSuccess(EappEntity arg0) {
                        args.putString("hiAppKey", hiAppId);
                        ToastUtil.openUrl(context, url, args);
                    }

                    @Override
                    public void onFail() {
                        // Falls back to a group app lookup with the same id; the user sees
                        // group_app_notify only when both lookups fail.
                        GroupAppManager.getInstance().queryGroupApp(appId,
                                new GroupAppManager.GroupAppCallback() {
                                    @Override
                                    public void onSuccess(GroupApp arg0) {
                                        args.putString("hiAppKey", hiAppId);
                                        ToastUtil.openUrl(context, url, args);
                                    }

                                    @Override
                                    public void onFail() {
                                        Toast.makeText(context,
                                                R.string.group_app_notify,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                });
            } else if (!OpenAppLogic.getInstance().handleAppUrl(context, url)) {
                // Generic opening happens only when OpenAppLogic did not take the url.
                ToastUtil.openUrl(context, url, args);
            }
        }
    }
}
