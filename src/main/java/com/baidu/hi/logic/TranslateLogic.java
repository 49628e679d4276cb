package com.baidu.hi.logic;

import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Translation of chat messages, by message key: the state of each message asked for and the
 * translations got. The translation service of the app's server gets the text and the index of the
 * chosen translate language and answers {"translation": text}.
 */
public final class TranslateLogic {

    public enum State {
        PROCESS, SUCCESS, FAILURE,
        /** The user switched back to the original text. */
        ACTIVE_SHOW_ORIGINAL
    }

    private static final String TRANSLATE_URL = Constant.SERVER_URL + "/translate";
    private static final TranslateLogic INSTANCE = new TranslateLogic();

    private final Map<String, State> states = new ConcurrentHashMap<>();
    private final Map<String, String> translations = new ConcurrentHashMap<>();
    /** Keys translated by auto-translate rather than by the user. */
    private final Set<String> autoKeys = new HashSet<>();

    private TranslateLogic() {
    }

    public static TranslateLogic getInstance() {
        return INSTANCE;
    }

    /** null when no translation was asked for the message. */
    public State getState(String msgKey) {
        return states.get(msgKey);
    }

    public void setState(String msgKey, State state) {
        states.put(msgKey, state);
    }

    public String getTranslation(String msgKey) {
        return translations.get(msgKey);
    }

    /** Auto-translate takes received text messages. */
    public boolean canTranslate(ChatInformation ci) {
        return (ci.getDisplayMsgType() == 0 || ci.getDisplayMsgType() == 4) && !TextUtils.isEmpty(ci.getDisplayMsg());
    }

    /**
     * Shows the message's translation, asking the server for it unless it is held or on its way.
     * An auto-translate (byUser false) asks only once per message.
     */
    public void translate(final BaseChatListItem item, ChatInformation ci, boolean byUser) {
        final String key = ci.getMsgKey();
        State state = states.get(key);
        if (state == State.PROCESS || (!byUser && state != null)) {
            return;
        }
        synchronized (autoKeys) {
            if (byUser) {
                autoKeys.remove(key);
            } else {
                autoKeys.add(key);
            }
        }
        if (translations.containsKey(key)) {
            states.put(key, State.SUCCESS);
            refresh(item);
            return;
        }
        states.put(key, State.PROCESS);
        refresh(item);
        Map<String, String> params = new HashMap<>();
        params.put("text", ci.isAtMode() ? ci.getAtContents() : ci.getDisplayMsg());
        params.put("lang", String.valueOf(PreferenceUtil.getTranslateLanguageIndex()));
        AsyncHttpClientManager.getInstance().postFormAsync(TRANSLATE_URL, params, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                String translation = null;
                try {
                    translation = new JSONObject(response).optString("translation", null);
                } catch (JSONException e) {
                    translation = null;
                }
                if (TextUtils.isEmpty(translation)) {
                    states.put(key, State.FAILURE);
                } else {
                    translations.put(key, translation);
                    states.put(key, State.SUCCESS);
                }
                refresh(item);
            }

            @Override
            public void fail(int code, String url) {
                states.put(key, State.FAILURE);
                refresh(item);
            }
        });
    }

    /** Tells the user, after some translations by hand, that auto-translate can be turned on. */
    public void showAutoTranslateTip(ChatInformation ci) {
        ToastUtil.showToast(R.string.translate_auto_tip);
    }

    /** Auto-translate turned off: the messages it translated show their original text again. */
    public void stopAutoTranslate() {
        synchronized (autoKeys) {
            for (String key : autoKeys) {
                if (states.get(key) != State.PROCESS) {
                    states.remove(key);
                }
            }
            autoKeys.clear();
        }
    }

    /** The app's language changed: translations made before are dropped. */
    public void onLanguageChanged() {
        synchronized (autoKeys) {
            autoKeys.clear();
        }
        states.clear();
        translations.clear();
    }

    private static void refresh(final BaseChatListItem item) {
        HiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (item.getChatListView() != null && item.getChatListView().getListAdapter() != null) {
                    item.getChatListView().getListAdapter().notifyDataSetChanged();
                }
            }
        });
    }
}
