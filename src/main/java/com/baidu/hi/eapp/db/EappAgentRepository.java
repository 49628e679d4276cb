package com.baidu.hi.eapp.db;

import com.baidu.hi.eapp.entity.EappEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The apps of the signed-in user's corp, by agent id, as the app centre last loaded them. */
public final class EappAgentRepository {

    private static final EappAgentRepository INSTANCE = new EappAgentRepository();

    private final Map<Long, EappEntity> apps = new ConcurrentHashMap<>();

    private EappAgentRepository() {
    }

    public static EappAgentRepository getInstance() {
        return INSTANCE;
    }

    public EappEntity get(long agentId) {
        return apps.get(agentId);
    }

    /** The app of that agent id, when it belongs to the corp given. */
    public EappEntity getEapp(long agentId, long corpId) {
        EappEntity app = apps.get(agentId);
        return app != null && app.getCorpId() == corpId ? app : null;
    }

    public List<EappEntity> getAgents() {
        return new ArrayList<>(apps.values());
    }

    public void setAgents(List<EappEntity> list) {
        apps.clear();
        for (EappEntity app : list) {
            apps.put(app.getAgentId(), app);
        }
    }

    public void put(EappEntity app) {
        apps.put(app.getAgentId(), app);
    }
}
