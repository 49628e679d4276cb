package com.baidu.hi.eapp.logic;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.CorpPermission;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.FuzzyMatcher;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app centre's configuration and the actions on apps: the corp status query after sign-in,
 * the component switches, the apps' extension points (forward to an app, image menu), opening and
 * marking apps, sending content to an app.
 */
public final class EappConfig {

    /** Extension point of apps that take forwarded messages. */
    public static final int FUNC_FORWARD = 2;
    private static final EappConfig INSTANCE = new EappConfig();

    private final Map<String, Boolean> modules = new ConcurrentHashMap<>();

    public interface EappCallback {
        void onResult(boolean success);
    }

    public interface EappCallback2 {
        void onSuccess(EappEntity entity);

        void onFail();
    }

    public interface FetchCallback {
        void onsuccess(PublicAccount account);

        void onFail();
    }

    private EappConfig() {
    }

    public static EappConfig getInstance() {
        return INSTANCE;
    }

    /** The app's extension for the function given, or null. */
    public static EappExtensionEntity getExtension(EappEntity app, int func) {
        for (EappExtensionEntity extension : app.getExtensions()) {
            if (extension.getFunc() == func) {
                return extension;
            }
        }
        return null;
    }

    /** The name the app takes at the function given (e.g. in the contact selector), else its name. */
    public static String getExtensionName(EappEntity app, String position, int func) {
        EappExtensionEntity extension = getExtension(app, func);
        return extension != null && extension.getName() != null && !extension.getName().isEmpty()
                ? extension.getName() : app.getName();
    }

    /** The indexes of the app's name that match the keyword, or null without a match. */
    public static byte[] findMatch(String key, EappEntity app) {
        if (key == null || key.isEmpty() || key.length() > 30 || app.getName() == null) {
            return null;
        }
        byte[] matched = new byte[30];
        int[] fuzzy = new int[31];
        for (int i = 0; i < key.length(); i++) {
            fuzzy[i] = key.codePointAt(i);
        }
        return FuzzyMatcher.match(ContactLogic.toCodePoints(app.getName()), fuzzy, matched) != 0 ? matched : null;
    }

    /** The search result row of an app matched by findMatch. */
    public static HashMap<String, String> buildMatchMap(EappEntity app, String key, byte[] matched) {
        HashMap<String, String> data = new HashMap<>();
        data.put(ContactLogic.KEY_MATCH_TYPE, "type_eapp");
        data.put(ContactLogic.KEY_MATCH_KEYWORDS, key);
        data.put(ContactLogic.KEY_MATCH_FIELS, ContactLogic.MATCH_FIELD_NAME);
        data.put(ContactLogic.KEY_MATCH_INDEXS, ContactLogic.buildMatchIndexes(matched));
        data.put("id", String.valueOf(app.getAgentId()));
        data.put("name", app.getName());
        data.put("logo", app.getLogo());
        return data;
    }

    /** A component switch of the corp (e.g. "contact_selector_bottom"); off until set. */
    public boolean isModuleEnabled(String module) {
        Boolean on = modules.get(module);
        return on != null && on;
    }

    /** Stage 0 after sign-in: the corp status; then the employee stages go on. */
    public void queryStatus() {
        EappHttp.get("corp/info", new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    CorpInfoEntity info = json.toJavaObject(CorpInfoEntity.class);
                    JSONObject permission = json.getJSONObject("permission");
                    info.setCorpPermission(permission == null ? new CorpPermission()
                            : permission.toJavaObject(CorpPermission.class));
                    EappManager.getInstance().setCorpInfo(info);
                    // The company is known: the user's corp id (web pages read it) and the user's own card.
                    UserInfo2 user = AccountManager.getInstance().getCurrentUser();
                    if (user != null) {
                        user.setCorpId(info.getCorpId());
                        AppNotifyLogic.getInstance().loadNotifications();
                    }
                }
                EmployeeGateLogic.runStage(1);
            }
        });
    }

    /** After sign-in and the employee query: the corp's component switches. */
    public void startTask() {
        EappHttp.get("config/modules", new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (data instanceof JSONObject) {
                    for (Map.Entry<String, Object> entry : ((JSONObject) data).entrySet()) {
                        modules.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
                    }
                }
            }
        });
    }

    public EappEntity getApp(long agentId, long corpId) {
        return EappAgentRepository.getInstance().getEapp(agentId, corpId);
    }

    public void loadEapp(long agentId, final EappCallback2 callback) {
        EappManager.getInstance().fetchAppByAgentId(agentId, new EappManager.EappCallback() {
            @Override
            public void onAppLoaded(EappEntity eapp) {
                callback.onSuccess(eapp);
            }

            @Override
            public void onFail() {
                callback.onFail();
            }
        });
    }

    public void updateEapp(EappEntity app) {
        EappAgentRepository.getInstance().put(app);
    }

    /** Tells the app centre the user has seen the new app. */
    public void markEappRead(EappEntity app, final EappCallback callback) {
        JSONObject body = new JSONObject();
        body.put("agent_id", app.getAgentId());
        EappHttp.post("app/read", body, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                callback.onResult(data != null);
            }
        });
    }

    public void openEapp(final Context context, EappEntity app) {
        if (app.getWebUrl() != null) {
            EappManager.getInstance().openApp(context, app.getWebUrl(), app);
            return;
        }
        loadEapp(app.getAgentId(), new EappCallback2() {
            @Override
            public void onSuccess(EappEntity entity) {
                if (entity.getWebUrl() != null) {
                    EappManager.getInstance().openApp(context, entity.getWebUrl(), entity);
                } else {
                    ToastUtil.showToast(R.string.open_eapp_fail);
                }
            }

            @Override
            public void onFail() {
                ToastUtil.showToast(R.string.open_eapp_fail);
            }
        });
    }

    /**
     * Opens a page of a public account's app (an entry of a shared card); false when the entry
     * has no page or the app is not one the user may open.
     */
    public boolean openEapp(Context context, long agentId, int type, String url) {
        EappEntity app = EappAgentRepository.getInstance().get(agentId);
        if (url == null || url.isEmpty() || app == null) {
            return false;
        }
        EappManager.getInstance().openApp(context, url, app);
        return true;
    }

    /** Adds the names of the apps with the extension func to the menu; returns those apps. */
    public List<EappEntity> addMenuItems(List<String> items, int func) {
        List<EappEntity> apps = new ArrayList<>();
        if (!EappManager.getInstance().isEappEnabled()) {
            return apps;
        }
        for (EappEntity app : EappAgentRepository.getInstance().getAgents()) {
            if (getExtension(app, func) != null) {
                apps.add(app);
                items.add(getExtensionName(app, "menu", func));
            }
        }
        return apps;
    }

    public void fetchPublicAccount(long puid, final FetchCallback callback) {
        PublicAccountLogic.getInstance().fetchAccountInfo(new Long[]{puid}, new PublicAccountLogic.Callback() {
            @Override
            public void doInEnd(Object object) {
                List<?> accounts = (List<?>) object;
                if (accounts == null) {
                    callback.onFail();
                } else {
                    callback.onsuccess(accounts.isEmpty() ? null : (PublicAccount) accounts.get(0));
                }
            }
        });
    }

    /** Hands chat messages to the app (its forward extension). */
    public void forwardMessages(Context context, List<ChatInformation> messages, EappEntity app) {
        JSONArray keys = new JSONArray();
        for (ChatInformation message : messages) {
            keys.add(message.getMsgKey());
        }
        JSONObject body = new JSONObject();
        body.put("agent_id", app.getAgentId());
        body.put("msg_keys", keys);
        send(body);
    }

    /** Hands files or images shared from another app to the app. */
    public void shareToEapp(Context context, ContentType contentType, List<String> files, EappEntity app) {
        JSONObject body = new JSONObject();
        body.put("agent_id", app.getAgentId());
        body.put("content_type", String.valueOf(contentType));
        body.put("files", files);
        send(body);
    }

    private void send(JSONObject body) {
        EappHttp.post("app/message/forward", body, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                ToastUtil.showToast(data != null ? R.string.send_to_app_send : R.string.send_to_app_send_failure);
            }
        });
    }
}
