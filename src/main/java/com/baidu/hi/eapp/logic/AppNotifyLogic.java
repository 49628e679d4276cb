package com.baidu.hi.eapp.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.db.DepartmentDao;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EappContactEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.entity.json.MedalsEntity;
import com.baidu.hi.eapp.event.GetEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEmployeeEvent;
import com.baidu.hi.eapp.event.GetTreeDeptEvent;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.DepartmentStatistics;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.luckymoney.channel.callback.EmployeeCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The corp directory as far as the app has fetched it: the organisation tree, the employees'
 * corp cards and the per-department online statistics. Fetches go to the app centre host; each
 * card that arrives is posted as a GetEmployeeEvent.
 */
public final class AppNotifyLogic {

    /** A card fetched for a chat row stays fresh for two hours. */
    private static final long CARD_FRESH_MS = 7200000L;
    private static final AppNotifyLogic INSTANCE = new AppNotifyLogic();

    public final Map<Long, DepartmentStatistics> departmentStatistics = new ConcurrentHashMap<>();
    private final Map<Long, DepartmentEntity> departments = new ConcurrentHashMap<>();
    private final Map<Long, EmployeeEntity> employees = new ConcurrentHashMap<>();
    private final Map<Long, EappContactEntity> contacts = new ConcurrentHashMap<>();
    private final Map<Long, List<EmployeeCallback>> waiting = new ConcurrentHashMap<>();
    private final Set<Long> seen = ConcurrentHashMap.newKeySet();
    private volatile long myDepartmentId;

    private AppNotifyLogic() {
    }

    public static AppNotifyLogic getInstance() {
        return INSTANCE;
    }

    /** Forgets the signed-in user's directory state (a new sign-in starts afresh). */
    public void resetState() {
        myDepartmentId = 0;
        waiting.clear();
    }

    public void clearCache() {
        departmentStatistics.clear();
        departments.clear();
        employees.clear();
        contacts.clear();
        seen.clear();
    }

    /** Loads one page of the organisation tree from the department given down the levels given. */
    public void requestOrgTree(long departmentId, int levels, int size) {
        EappHttp.get("org/tree?dept_id=" + departmentId + "&level=" + levels + "&size=" + size, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                // An answer that comes after a logout has no account (and no database) to go to.
                if (TextUtils.isEmpty(AccountManager.getInstance().getAccount())) {
                    return;
                }
                if (!(data instanceof JSONObject)) {
                    HiApplication.getEventBus().post(new GetTreeDeptEvent(0));
                    return;
                }
                JSONObject tree = (JSONObject) data;
                JSONArray list = tree.getJSONArray("departments");
                if (list != null) {
                    List<DepartmentEntity> fetched = list.toJavaList(DepartmentEntity.class);
                    for (DepartmentEntity department : fetched) {
                        departments.put(department.getDepartmentId(), department);
                    }
                    DepartmentDao.getInstance().saveAll(fetched);
                }
                myDepartmentId = tree.getLongValue("my_department_id");
                JSONObject statistics = tree.getJSONObject("statistics");
                if (statistics != null) {
                    for (String id : statistics.keySet()) {
                        departmentStatistics.put(Long.valueOf(id),
                                statistics.getJSONObject(id).toJavaObject(DepartmentStatistics.class));
                    }
                }
                EmployeeGateLogic.runStage(2);
                HiApplication.getEventBus().post(new GetTreeDeptEvent(1));
            }
        });
    }

    /**
     * Loads one page of the employees of the department (down the levels given, 1 its own
     * staff); a GetTreeDeptEmployeeEvent tells when they are in, with the department's own
     * employee count the server reports.
     */
    public void requestDeptEmployees(int page, int levels, int size, long version, final long departmentId,
                                     long corpId) {
        EappHttp.get("org/employees?dept_id=" + departmentId + "&corp_id=" + corpId + "&level=" + levels
                + "&page=" + page + "&size=" + size + "&version=" + version, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (!(data instanceof JSONObject)) {
                    HiApplication.getEventBus().post(new GetTreeDeptEmployeeEvent(departmentId, 0, -1, false));
                    return;
                }
                JSONObject answer = (JSONObject) data;
                JSONArray list = answer.getJSONArray("employees");
                if (list != null) {
                    for (EmployeeEntity employee : list.toJavaList(EmployeeEntity.class)) {
                        put(employee);
                    }
                }
                int count = answer.containsKey("count") ? answer.getIntValue("count") : -1;
                HiApplication.getEventBus().post(new GetTreeDeptEmployeeEvent(departmentId, 1, count, false));
            }
        });
    }

    /** The cards of the user's friends who are colleagues. */
    public void requestFriendEmployees() {
        fetch("employee/friends");
    }

    /** The signed-in user's own card. */
    public void loadNotifications() {
        fetch("employee/get?uid=" + com.baidu.hi.common.AccountManager.getInstance().getCurrentImid());
    }

    /** The department with no parent: the corp. */
    public DepartmentEntity getCorpDepartment() {
        for (DepartmentEntity department : departments.values()) {
            if (department.getPid() == 0) {
                return department;
            }
        }
        return null;
    }

    public DepartmentEntity getMyDepartment() {
        return departments.get(myDepartmentId);
    }

    /** The known employees of the department, as contacts. */
    public List<Contact2> getDeptEmployees(long departmentId, long corpId) {
        List<Contact2> list = new ArrayList<>();
        for (EmployeeEntity employee : employees.values()) {
            if (employee.getCorpId() != corpId) {
                continue;
            }
            for (DepartmentEntity department : employee.parseAndGetDepartmentEntities()) {
                if (department.getDepartmentId() == departmentId) {
                    Contact2 contact = new Contact2();
                    contact.imid = employee.getUid();
                    contact.imId = employee.getUid();
                    contact.name = employee.getName();
                    contact.corpId = employee.getCorpId();
                    contact.departments = employee.parseAndGetDepartmentEntities();
                    contact.employeeAttrs = employee.parseAndGetEntities();
                    contact.medals = employee.getMedals() == null ? null
                            : JSON.parseArray(employee.getMedals(), MedalsEntity.class);
                    list.add(contact);
                    break;
                }
            }
        }
        return list;
    }

    public EappContactEntity getEappContact(long uid) {
        return contacts.get(uid);
    }

    /** Fetches the cards of the users given that are not fresh (all of them when forced). */
    public void updateEappContacts(List<EappContactEntity> list, boolean force) {
        List<Long> uids = new ArrayList<>();
        for (EappContactEntity contact : list) {
            EappContactEntity known = contacts.get(contact.getUid());
            if (force || known == null || !known.isActive()) {
                contacts.put(contact.getUid(), contact);
                uids.add(contact.getUid());
            }
        }
        updateUsers(uids, force, false);
    }

    /** Fetches the cards of the users given; public accounts among them are skipped by the host. */
    public void updateUsers(Collection<Long> uids, boolean force, boolean notify) {
        if (uids.isEmpty()) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (Long uid : uids) {
            ids.append(ids.length() == 0 ? "" : ",").append(uid);
        }
        fetch("employee/get?uid=" + ids);
    }

    /** Fetches one user's card (again when it changed). */
    public void fetchStaffInfo(long uid) {
        updateUsers(Collections.singletonList(uid), true, true);
    }

    /** Hands the card to the callback, fetching it first when it is not known. */
    public void loadEmployee(long uid, EmployeeCallback callback) {
        EmployeeEntity employee = employees.get(uid);
        if (employee != null) {
            callback.onSuccess(employee);
            return;
        }
        List<EmployeeCallback> callbacks = waiting.get(uid);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            waiting.put(uid, callbacks);
        }
        callbacks.add(callback);
        fetchStaffInfo(uid);
    }

    /** The user has looked at this colleague, so no new-member mark is shown for them again. */
    public void markContactSeen(long uid) {
        seen.add(uid);
    }

    /** The card of this user is wanted on screen: fetched unless already known. */
    public void registerNotify(long uid) {
        if (uid > 0 && !employees.containsKey(uid)) {
            fetchStaffInfo(uid);
        }
    }

    private void fetch(String path) {
        EappHttp.get(path, new EappHttp.Result() {
            @Override
            public void onResult(Object data) {
                if (data instanceof JSONArray) {
                    for (EmployeeEntity employee : ((JSONArray) data).toJavaList(EmployeeEntity.class)) {
                        put(employee);
                    }
                }
            }
        });
    }

    private void put(EmployeeEntity employee) {
        employees.put(employee.getUid(), employee);
        UserInfo2 me = com.baidu.hi.common.AccountManager.getInstance().getCurrentUser();
        if (me != null && me.imid == employee.getUid()) {
            me.employee = employee;
        }
        EappContactEntity contact = contacts.get(employee.getUid());
        if (contact == null) {
            contact = new EappContactEntity();
            contact.setUid(employee.getUid());
            contact.setIms(CARD_FRESH_MS);
            contacts.put(employee.getUid(), contact);
        }
        contact.setTime(System.currentTimeMillis());
        if (EappManager.getInstance().isSameCorp(employee.getCorpId())) {
            EappManager.getInstance().addColleague(employee.getUid());
        }
        List<EmployeeCallback> callbacks = waiting.remove(employee.getUid());
        if (callbacks != null) {
            for (EmployeeCallback callback : callbacks) {
                callback.onSuccess(employee);
            }
        }
        HiApplication.getEventBus().post(new GetEmployeeEvent(employee));
    }

    public EmployeeEntity getEmployee(long uid) {
        return employees.get(uid);
    }
}
