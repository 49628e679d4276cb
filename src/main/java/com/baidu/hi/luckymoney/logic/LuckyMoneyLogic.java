package com.baidu.hi.luckymoney.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.luckymoney.LuckyMoneyActivity;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LmChatType;
import com.baidu.hi.utils.TaskExecutor;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lucky money with the lucky-money service (Constant.SERVER_URL + "/luckymoney/..."): sending
 * (created, then paid through the wallet), opening, details, the notices missed while offline,
 * and the names shown in lucky-money messages. Answers are {"code": 0, "data": ...}; results
 * come on the main thread.
 */
public final class LuckyMoneyLogic {

    /** The end of a service call: data on success, null with the service's message otherwise. */
    public interface Callback {
        void onResult(JSONObject data, String error);
    }

    /** ChatMessage code of a lucky-money notice. */
    private static final int MSG_CODE_NOTICE = 43;
    private static final String URL = Constant.SERVER_URL + "/luckymoney/";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final LuckyMoneyLogic INSTANCE = new LuckyMoneyLogic();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LuckyMoneyLogic() {
    }

    public static LuckyMoneyLogic getInstance() {
        return INSTANCE;
    }

    /** The name given, else the user's own or the contact's shown name, else the uid. */
    public String getDisplayName(String name, long uid) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (uid == AccountManager.getInstance().getCurrentImid()) {
            return AccountManager.getInstance().getCurrentDisplayName();
        }
        Contact2 contact = ContactCache.getInstance().getContact(uid);
        return contact != null && !TextUtils.isEmpty(contact.getDisplayName()) ? contact.getDisplayName()
                : String.valueOf(uid);
    }

    /** The opener's and the sender's names of a notice. */
    public String[] getNickNames(LuckyMoneyChannelMessage message) {
        return new String[]{getDisplayName("", message.getOpenerUid()), getDisplayName("", message.getSenderUid())};
    }

    /** Creates a lucky money of kind (single, random, like) in a chat; data holds moneyid and order. */
    public void create(String kind, int chatType, long chatId, long amount, int count, String words, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("kind", kind);
        body.put("chat_type", LmChatType.parse(chatType).getName());
        body.put("chat_id", chatId);
        body.put("amount", amount);
        body.put("count", count);
        body.put("msg", words);
        post("create", body, callback);
    }

    /** The wallet paid the order: the lucky money goes out to the chat. */
    public void paid(String moneyId, String orderId, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("moneyid", moneyId);
        body.put("order", orderId);
        post("paid", body, callback);
    }

    /** Whether the envelope can be opened, and whose it is. */
    public void tryOpen(String moneyId, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("moneyid", moneyId);
        post("tryopen", body, callback);
    }

    public void open(String moneyId, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("moneyid", moneyId);
        body.put("uid", AccountManager.getInstance().getCurrentImid());
        post("open", body, callback);
    }

    /** One page (from 1) of the envelope's takers. */
    public void details(String moneyId, int page, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("moneyid", moneyId);
        body.put("page", page);
        post("details", body, callback);
    }

    /** The lucky money the user sent and took. */
    public void records(Callback callback) {
        post("records", new JSONObject(), callback);
    }

    /** The notices sent since lts while the user was away become chat messages. */
    public void sync(long lts) {
        JSONObject body = new JSONObject();
        body.put("lts", lts);
        post("sync", body, new Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                final JSONArray notices = data == null ? null : data.getJSONArray("notices");
                if (notices == null) {
                    return;
                }
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < notices.size(); i++) {
                            LuckyMoneyChannelMessage notice = LuckyMoneyChannelMessage.parse(notices.getString(i));
                            ChatManager.getInstance().insertMessage(
                                    ChatMessage.makeLuckyMoneyMessage(notice, MSG_CODE_NOTICE, false));
                        }
                    }
                });
            }
        });
    }

    /** Shares the lucky money (message) of one chat into another. */
    public void sendRedPacketShare(String userName, String message, LmChatType fromType, long fromId,
                                   LmChatType targetType, long targetId, final Activity activity) {
        JSONObject body = new JSONObject();
        body.put("user", userName);
        body.put("msg", message);
        body.put("from_type", fromType.getName());
        body.put("from_id", fromId);
        body.put("target_type", targetType.getName());
        body.put("target_id", targetId);
        post("share", body, new Callback() {
            @Override
            public void onResult(JSONObject data, String error) {
                if (data == null && activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** The send screen's forward button: the user's lucky-money records. */
    public void handleForward(Activity activity) {
        Intent intent = new Intent(activity, LuckyMoneyActivity.class);
        intent.putExtra(LuckyMoneyActivity.FRAGMENT_KEY, LuckyMoneyActivity.ALL_LUCKY_MONEY_FRAGMENT);
        activity.startActivity(intent);
    }

    /** The send screen closes: its keyboard goes with it. */
    public void onFinish(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && input != null) {
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private void post(String method, JSONObject body, final Callback callback) {
        final Request request = new Request.Builder().url(URL + method)
                .post(RequestBody.create(JSON_TYPE, body.toJSONString())).build();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                String error;
                try (Response response = client.newCall(request).execute()) {
                    JSONObject answer = JSON.parseObject(response.body().string());
                    if (answer != null && answer.getIntValue("code") == 0) {
                        data = answer.getJSONObject("data");
                        if (data == null) {
                            data = new JSONObject();
                        }
                        error = null;
                    } else {
                        error = answer != null ? answer.getString("msg") : "HTTP " + response.code();
                    }
                } catch (IOException | RuntimeException e) {
                    error = String.valueOf(e.getMessage());
                }
                final JSONObject result = data;
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, message);
                    }
                });
            }
        });
    }
}
