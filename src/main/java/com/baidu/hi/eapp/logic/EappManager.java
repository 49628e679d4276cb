package com.baidu.hi.eapp.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.ActiveEappManager;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.CorpPermission;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.EappMessage;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.ReportManager;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.webapp.core.webview.views.HiAppActivity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed-in user's corp (its info, whether the user is an authenticated member, what the corp
 * allows) and its apps: loading, fetching one, opening one.
 */
public final class EappManager {

    /** UI event: the app list came (loadApps). */
    public static final int EVENT_APPS_LOADED = 262147;
    /** corpState of a corp whose membership the user has authenticated. */
    private static final int CORP_AUTHED = 1;
    private static final EappManager INSTANCE = new EappManager();

    private volatile CorpInfoEntity corpInfo;
    private volatile boolean loaded;
    /** Imids of the corp's employees seen so far. */
    private final Set<Long> colleagues = ConcurrentHashMap.newKeySet();

    public interface EappCallback {
        void onAppLoaded(EappEntity eapp);

        void onFail();
    }

    private EappManager() {
    }

    public static EappManager getInstance() {
        return INSTANCE;
    }

    public CorpInfoEntity getCorpInfo() {
        return corpInfo;
    }

    public void setCorpInfo(CorpInfoEntity corpInfo) {
        this.corpInfo = corpInfo;
    }

    private CorpPermission permission() {
        CorpInfoEntity info = corpInfo;
        return info == null || info.getCorpPermission() == null ? new CorpPermission() : info.getCorpPermission();
    }

    public boolean hasCorp() {
        CorpInfoEntity info = corpInfo;
        return info != null && info.getCorpId() > 0;
    }

    /** The user belongs to a corp and has authenticated the membership. */
    public boolean isCorpAuthed() {
        CorpInfoEntity info = corpInfo;
        return info != null && info.getCorpId() > 0 && info.getCorpState() == CORP_AUTHED;
    }

    /** The app centre is open to the user: authenticated corp members only. */
    public boolean isEappEnabled() {
        return isCorpAuthed();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** The corp given is the user's own, authenticated one. */
    public boolean isSameCorp(long corpId) {
        CorpInfoEntity info = corpInfo;
        return corpId > 0 && info != null && info.getCorpState() == CORP_AUTHED && info.getCorpId() == corpId;
    }

    /** The app or public account of that agent id belongs to the user's corp. */
    public boolean isCorp(long agentId) {
        CorpInfoEntity info = corpInfo;
        return info != null && info.getCorpId() > 0
                && EappAgentRepository.getInstance().getEapp(agentId, info.getCorpId()) != null;
    }

    public boolean isInCorp(long imid) {
        return colleagues.contains(imid);
    }

    public void addColleague(long imid) {
        colleagues.add(imid);
    }

    public boolean isTopManager() {
        return isCorpAuthed() && permission().isTopManager();
    }

    public boolean isHiPhoneEnabled() {
        return isCorpAuthed() && permission().isHiPhone();
    }

    public boolean shouldHideContacts() {
        return isCorpAuthed() && permission().isHideContacts();
    }

    public boolean isOfflineHidden() {
        return isCorpAuthed() && permission().isHideOffline();
    }

    public boolean isPhoneContactAllowed() {
        return permission().isPhoneContact();
    }

    public boolean isRecommendEnabled() {
        return permission().isRecommend();
    }

    /** Opens the corp's membership authentication page. */
    public void startAuthenticate(Context context) {
        HiAppActivity.launchHiAppActivity(context, Constant.WEB_SERVER_URL + "/corp/auth", null, 0, true);
    }

    /** Tells the user that the corp search needs the corp sign-in again. */
    public void showLoginPrompt(Activity activity) {
        ToastUtil.showToast(R.string.not_in_corp);
    }

    /**
     * Sets up the gesture password the corp asks for, answering to the activity given. The screen
     * is named rather than linked, so the corp state does not hang on the beep plugin's screens.
     */
    public void toSecurityGuide(Activity activity, int type, int requestCode) {
        Intent intent = new Intent().setClassName(activity, "com.baidu.hi.beep.BeepGestureActivity");
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Loads the corp's apps from the app centre into EappAgentRepository. */
    public void loadApps() {
        if (!isEappEnabled()) {
            return;
        }
        EappHttp.get("app/list", new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (data instanceof JSONArray) {
                    EappAgentRepository.getInstance().setAgents(((JSONArray) data).toJavaList(EappEntity.class));
                    loaded = true;
                    UIEvent.getInstance().sendEvent(EVENT_APPS_LOADED);
                }
            }
        });
    }

    public void fetchAppByAgentId(long agentId, EappCallback callback) {
        EappEntity app = EappAgentRepository.getInstance().get(agentId);
        if (app != null) {
            callback.onAppLoaded(app);
        } else {
            fetch("app/get?agent_id=" + agentId, callback);
        }
    }

    public void fetchAppById(long appId, EappCallback callback) {
        for (EappEntity app : EappAgentRepository.getInstance().getAgents()) {
            if (app.getAppAgentId() == appId) {
                callback.onAppLoaded(app);
                return;
            }
        }
        fetch("app/get?app_id=" + appId, callback);
    }

    private void fetch(String path, final EappCallback callback) {
        EappHttp.get(path, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (data instanceof JSONObject) {
                    EappEntity app = ((JSONObject) data).toJavaObject(EappEntity.class);
                    EappAgentRepository.getInstance().put(app);
                    callback.onAppLoaded(app);
                } else {
                    callback.onFail();
                }
            }
        });
    }

    /** Opens the app's page in the app web screen. */
    public void openApp(Context context, String url, EappEntity eapp) {
        ActiveEappManager.getInstance().addEapp(eapp);
        ActiveEappManager.getInstance().setCurrentEapp(eapp);
        HiAppActivity.launchHiAppActivity(context, url, eapp.getName(), 0, true);
    }

    /** Reports a finished call's start time to the corp statistics. */
    public void reportCallTime(long startTime, long cid) {
        JSONObject ext = new JSONObject();
        ext.put("start", startTime);
        ext.put("cid", cid);
        ext.put("corp_id", hasCorp() ? corpInfo.getCorpId() : 0);
        ReportManager.getInstance().report(new BusinessReport("call_time", ext));
    }

    /** App messages tell of changed apps: the app list is loaded again. */
    public void handleMessages(List<EappMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            loadApps();
        }
    }
}
