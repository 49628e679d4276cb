package com.baidu.hi.group.card2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.AppCenterReadAckCommand;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.GroupAppContactsCommand;
import com.baidu.hi.bean.command.GroupAppContactsResponse;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.group.otto.AppDetailChangeEvent;
import com.baidu.hi.group.otto.AppUnreadChangeEvent;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The apps of each group (app:get_group_app_contacts), by gid and agent id: looks them up, loads
 * them from the server when asked for one it does not hold, opens them, and acks their messages
 * read when the group's chat is entered.
 */
public class GroupAppManager implements CommandListener {

    private static final String TAG = "GroupAppManager";

    /** Same key GroupAppContactsCommand reads its last_query_time from. */
    private static final String LAST_QUERY_TIME = "GroupAppLogic_get_group_app_contacts";

    /** Told of the app looked for, or that it is not to be had. */
    public interface GroupAppCallback {
        void onSuccess(GroupApp groupApp);

        void onFail();
    }

    private static final GroupAppManager INSTANCE = new GroupAppManager();

    private final Map<Long, Map<Integer, GroupApp>> groupApps = new ConcurrentHashMap<>();

    /** Look-ups waiting for the answer of the request in flight: {gid (0: any group), agent id}. */
    private final List<Object[]> waiting = new ArrayList<>();

    private boolean loading;

    public static GroupAppManager getInstance() {
        return INSTANCE;
    }

    private GroupAppManager() {
    }

    /** Asks the server for the apps of all groups (changes since the last answer). */
    public void loadGroupApps() {
        synchronized (waiting) {
            if (loading) {
                return;
            }
            loading = true;
        }
        NetworkManager.getInstance().send(new GroupAppContactsCommand(), this);
    }

    /** Loads the apps again when forced or when none of the group's are held. */
    public void syncGroupApps(long gid, boolean force) {
        if (force || getGroupApps(gid).isEmpty()) {
            loadGroupApps();
        }
    }

    /** The group's apps by agent id; empty, never null. */
    public Map<Integer, GroupApp> getGroupApps(long gid) {
        Map<Integer, GroupApp> apps = groupApps.get(gid);
        return apps != null ? apps : Collections.<Integer, GroupApp>emptyMap();
    }

    public GroupApp getGroupApp(long gid, int agentId) {
        return getGroupApps(gid).get(agentId);
    }

    /** Unread messages of all the group's apps. */
    public int getUnreadCount(long gid) {
        int count = 0;
        for (GroupApp app : getGroupApps(gid).values()) {
            count += app.getUnreadCount();
        }
        return count;
    }

    public void removeGroup(long gid) {
        groupApps.remove(gid);
    }

    /** The app agentId of group gid, from memory or else from the server. */
    public void loadGroupApp(long agentId, long gid, GroupAppCallback callback) {
        GroupApp app = find(gid, agentId);
        if (app != null) {
            callback.onSuccess(app);
            return;
        }
        synchronized (waiting) {
            waiting.add(new Object[]{gid, agentId, callback});
        }
        loadGroupApps();
    }

    /** The app agentId in whichever group holds it. */
    public void queryGroupApp(long agentId, GroupAppCallback callback) {
        loadGroupApp(agentId, 0L, callback);
    }

    /** Acks the group's unread app messages read. */
    public void onEnterChat(long gid) {
        boolean changed = false;
        AccountManager account = AccountManager.getInstance();
        for (GroupApp app : getGroupApps(gid).values()) {
            if (app.getUnreadCount() > 0 || app.getGroupContactUnreadCount() > 0) {
                app.setUnreadCount(0);
                app.setGroupContactUnreadCount(0);
                app.setLastRead(app.getLastUpdate());
                app.setGroupContactLastRead(app.getLastUpdate());
                NetworkManager.getInstance().send(new AppCenterReadAckCommand(account.getCurrentImid(), account.getCorpId(), app));
                changed = true;
            }
        }
        if (changed) {
            HiApplication.getEventBus().post(new AppUnreadChangeEvent());
        }
    }

    /** Opens the app's group page, with data (URL-encoded) appended. */
    public void openApp(Context context, GroupApp groupApp, String data) {
        String url = groupApp.getGroup_frame_url();
        if (!TextUtils.isEmpty(data)) {
            try {
                url = url + URLDecoder.decode(data, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LogUtil.e(TAG, "openApp data", e);
            }
        }
        openApp(context, url, groupApp);
    }

    /** Opens url as a page of the app. */
    public void openApp(Context context, String url, GroupApp groupApp) {
        Bundle args = new Bundle();
        args.putString("hiAppKey", String.valueOf(groupApp.getAgent_id()));
        args.putLong("groupId", groupApp.getGid());
        ToastUtil.openUrl(context, url, args);
    }

    /** Hands the messages to the app's group page as data: {from, position, msgs:[{msgid, uid, body}]}. */
    public void shareMessages(Context context, GroupApp groupApp, ChatInformation[] messages, String from, int position) {
        JSONArray msgs = new JSONArray();
        for (ChatInformation ci : messages) {
            JSONObject msg = new JSONObject();
            msg.put("msgid", ci.getMsgId());
            msg.put("uid", ci.getOppositeUid());
            msg.put("body", ci.getDisplayMsg());
            msgs.add(msg);
        }
        JSONObject data = new JSONObject();
        data.put("from", from);
        data.put("position", position);
        data.put("msgs", msgs);
        try {
            openApp(context, groupApp, java.net.URLEncoder.encode(data.toJSONString(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "shareMessages", e);
        }
    }

    private GroupApp find(long gid, long agentId) {
        if (gid > 0) {
            return getGroupApp(gid, (int) agentId);
        }
        for (Map<Integer, GroupApp> apps : groupApps.values()) {
            GroupApp app = apps.get((int) agentId);
            if (app != null) {
                return app;
            }
        }
        return null;
    }

    @Override
    public List<String> getCommandNames() {
        return Collections.singletonList(GroupAppContactsCommand.getCommandName());
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        if (response.code == 200 && response instanceof GroupAppContactsResponse) {
            GroupAppContactsResponse apps = (GroupAppContactsResponse) response;
            if (apps.getList() != null) {
                for (GroupApp app : apps.getList()) {
                    Map<Integer, GroupApp> map = groupApps.get(app.getGid());
                    if (map == null) {
                        map = new ConcurrentHashMap<>();
                        groupApps.put(app.getGid(), map);
                    }
                    map.put(app.getAgent_id(), app);
                    HiApplication.getEventBus().post(new AppDetailChangeEvent(app.getGid()));
                }
                HiApplication.getEventBus().post(new AppUnreadChangeEvent());
            }
            PreferenceUtil.putLong(LAST_QUERY_TIME, apps.getLastQueryTime());
        }
        finishWaiting();
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        finishWaiting();
    }

    /** Answers the waiting look-ups on the main thread. */
    private void finishWaiting() {
        final List<Object[]> done;
        synchronized (waiting) {
            loading = false;
            done = new ArrayList<>(waiting);
            waiting.clear();
        }
        HiApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Object[] w : done) {
                    GroupApp app = find((Long) w[0], (Long) w[1]);
                    GroupAppCallback callback = (GroupAppCallback) w[2];
                    if (app != null) {
                        callback.onSuccess(app);
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }
}
