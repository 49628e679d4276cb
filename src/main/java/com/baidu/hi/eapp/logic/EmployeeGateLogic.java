/*
 * Gates the employee-app startup that follows login, using static flags shared by every caller.
 * runStage walks a fixed set of stages: stage 0 asks EappConfig for status, stage 1 sends the
 * org-tree and friend-employee requests, stage 2 marks the employee query ready and loads group
 * apps and the whitelist for authed corps, and stage 3 loads notifications, apps and public apps.
 * The EappConfig task starts only after both stage 2 and notifyLoginSuccess have run, whichever
 * comes second. reset returns every flag to its pre-login value and re-arms task dispatch.
 */
package com.baidu.hi.eapp.logic;

import com.baidu.hi.group.card2.GroupAppManager;
import com.baidu.hi.proxy.whitelist.WhitelistManager;
import com.baidu.hi.publicapp.PublicEappLoader;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class EmployeeGateLogic {
    private static final AtomicBoolean queryRunning = new AtomicBoolean(Boolean.FALSE);
    /**
     * Set by stage 2. It is one of the two conditions tryStartTask needs, and only reset clears
     * it.
     */
    private static boolean employeeQueryReady = false;
    /**
     * Set from outside this class. queryOrgTree clears it after sending, so each set yields at
     * most one org-tree request.
     */
    private static boolean orgTreePending = false;
    private static boolean friendInfoPending = false;
    private static boolean friendListPending = false;
    private static boolean loginSucceeded = false;
    /**
     * Holds at most one waiting callback. notifyLoginSuccess calls it and then clears it, so each
     * callback fires once.
     */
    private static LoginCallback loginCallback;
    private static final AtomicBoolean taskDispatchable = new AtomicBoolean(true);

    public static void setOrgTreePending(boolean orgTreePending) {
        EmployeeGateLogic.orgTreePending = orgTreePending;
    }

    public static void setFriendInfoPending(boolean friendInfoPending) {
        EmployeeGateLogic.friendInfoPending = friendInfoPending;
    }

    public static void setFriendListPending(boolean friendListPending) {
        EmployeeGateLogic.friendListPending = friendListPending;
    }

    /**
     * Resetting taskDispatchable lets the next login cycle start the EappConfig task again.
     * Notification state, its cache and the apps' loaded mark are cleared too.
     */
    public static void reset() {
        queryRunning.set(Boolean.FALSE);
        employeeQueryReady = false;
        orgTreePending = false;
        friendInfoPending = false;
        friendListPending = false;
        loginSucceeded = false;
        resetTaskDispatch();
        AppNotifyLogic.getInstance().resetState();

        AppNotifyLogic.getInstance().clearCache();
        EappManager.getInstance().setLoaded(false);
    }

    public static void sendQueryStatusCommand() {
        LogUtil.d("EmployeeGateLogic", "XPLogin === SendQueryStatusCommond");
        runStage(0);
    }

    /**
     * Any stage outside 0 to 3 is logged and ignored.
     */
    public static void runStage(int stage) {
        LogUtil.d("EmployeeGateLogic", "XPLogin === getEmployeeEappAndPublic " + stage);
        switch (stage) {
            case 0:
                EappConfig.getInstance().queryStatus();
                break;
            case 1:
                queryOrgTree();
                queryFriendEmployees();
                break;
            case 2:
                // This comes before the group and whitelist loads, so the task can start before
                // those requests are sent.
                markEmployeeQueryReady();
                loadGroupInfo();
                requestWhitelist();
                break;
            case 3:
                AppNotifyLogic.getInstance().loadNotifications();
                EappManager.getInstance().loadApps();
                PublicEappLoader.getInstance().load();
                break;
            default:
                break;
        }
    }

    private static void requestWhitelist() {
        if (EappManager.getInstance().isCorpAuthed()) {
            LogUtil.d("EmployeeGateLogic", "getWhitelist");
            WhitelistManager.getInstance().requestWhitelist();
        }
    }

    private static void loadGroupInfo() {
        if (EappManager.getInstance().isCorpAuthed()) {
            GroupAppManager.getInstance().loadGroupApps();
        }
    }

    /**
     * This is the stage-2 half of the start condition. The login half is notifyLoginSuccess.
     */
    private static void markEmployeeQueryReady() {
        employeeQueryReady = true;
        tryStartTask();
    }

    public static void notifyLoginSuccess() {
        // The flag is set before tryStartTask runs, so when stage 2 has already finished the task
        // starts from this call.
        loginSucceeded = true;
        tryStartTask();
        if (loginCallback != null) {
            loginCallback.loginSuccess();
            loginCallback = null;
        }
    }

    public static boolean isLoginSucceeded() {
        return loginSucceeded;
    }

    /**
     * A callback set after login succeeded fires at once through notifyLoginSuccess. The repeated
     * tryStartTask in that call does nothing once the task has been dispatched.
     */
    public static void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
        if (isLoginSucceeded()) {
            notifyLoginSuccess();
        }
    }

    public interface LoginCallback {
        /**
         * 登录成功回调
         */
        void loginSuccess();
    }

    public static void resetTaskDispatch() {
        taskDispatchable.set(true);
    }

    private static void tryStartTask() {
        // compareAndSet lets startTask run at most once until resetTaskDispatch re-arms it. Stage
        // 2 and login success both call this method, so the task starts whichever arrives last.
        if (employeeQueryReady && (loginSucceeded) && taskDispatchable.compareAndSet(true, false)) {
            EappConfig.getInstance().startTask();
        }
    }

    /**
     * Both query methods are synchronized on the class, so the flag checks and the clearing of
     * orgTreePending do not interleave between threads.
     */
    private static synchronized void queryOrgTree() {
        if (loginSucceeded && orgTreePending) {
            LogUtil.d("EmployeeGateLogic", "XPLogin::准备:查询组织树");
            AppNotifyLogic.getInstance().requestOrgTree(1, 1, 500);
            setOrgTreePending(false);
        }
    }

    private static synchronized void queryFriendEmployees() {
        // This needs login plus both friend flags. They are not cleared here, so each stage-1 run
        // while they stay set sends the request again.
        if (loginSucceeded && friendListPending && friendInfoPending) {
            LogUtil.i("EmployeeGateLogic", "XPLogin::准备:查询好友企业员工信息");
            AppNotifyLogic.getInstance().requestFriendEmployees();
        }
    }
}
