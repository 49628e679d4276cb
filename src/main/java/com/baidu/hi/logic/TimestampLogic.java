/*
 * Requests the server's contact timestamps and compares them with the ones saved in preferences to
 * decide which contact lists to fetch again. A 200 response to GetTimestampCommand goes to
 * handleTimestamp, which stores the new values in the shared static timestamp, flags a team change
 * and starts the fetches. onGetFinished takes fetch results: a successful team result saves the
 * team timestamp and starts the friend fetch. A friend result saves the friend timestamp on
 * success and moves the employee gate to its next stage, so friends are always fetched after
 * teams.
 */
package com.baidu.hi.logic;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.GetTimestampCommand;
import com.baidu.hi.bean.command.SetCommonDeletedCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.TimestampResponse;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.entity.Timestamp;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间戳管理类
 */
public class TimestampLogic implements CommandListener {

    public enum GetType {
        TEAM, FRIEND, GROUP, TOPIC
    }

    /**
     * Lazily created singleton, published through double-checked locking on a volatile field.
     */
    private static volatile TimestampLogic instance;

    // 时间戳对象
    public static Timestamp timestamp;
    /**
     * Set when a response's team timestamp differs from the saved one, and cleared once a team
     * fetch succeeds.
     */
    public static boolean timestampChanged = false;
    public static boolean syncEnabled = true;

    /**
     * INSTANCE
     *
     * @return {@link TimestampLogic}
     */
    public static TimestampLogic getInstance() {
        if (instance == null) {
            synchronized (TimestampLogic.class) {
                if (instance == null) {
                    instance = new TimestampLogic();
                }
            }
        }
        return instance;
    }

    private TimestampLogic() {

    }

    /**
     * getCommandNames
     *
     * @return commands
     */
    @Override
    public List<String> getCommandNames() {
        // Only the timestamp command is registered; onResponse also filters by response type.
        List<String> commands = new ArrayList<String>();
        commands.add(GetTimestampCommand.getKey());
        return commands;
    }

    /**
     * onCommandSent
     *
     * @param baseCommand {@link BaseCommand3}
     */
    @Override
    public void onCommandSent(BaseCommand3 baseCommand) {
    }

    /**
     * onResponse
     *
     * @param baseResponse {@link BaseResponse}
     * @param command      {@link BaseCommand3}
     */
    @Override
    public void onResponse(BaseResponse baseResponse, BaseCommand3 command) {
        // Non-200 codes are only logged, and the static timestamp and saved values stay as they
        // were.
        if (baseResponse instanceof TimestampResponse) {

            if (baseResponse.code == 200) { // 成功获取
                long logId = baseResponse.getLogId();
                TimestampResponse timestampResponse = (TimestampResponse) baseResponse;
                handleTimestamp(timestampResponse, logId);
            } else {
                LogUtil.e("TimestampLogic", "获取时间戳失败！【" + baseResponse.code + "】");
            }
        }
    }

    /**
     * 获取时间戳
     */
    public void requestTimestamp() {
        // The reply is not returned here; it arrives through onResponse.
        GetTimestampCommand command = new GetTimestampCommand();
        NetworkManager.getInstance().send(command);
    }

    /**
     * 处理时间戳
     *
     * @param timestampResponse {@link TimestampResponse}
     * @param logId             logId
     */
    private void handleTimestamp(TimestampResponse timestampResponse, long logId) {
        LoginLogger.log(LoginLogger.LogTypeEnum.getTimestamp,
                "[END]end " + logId);

        // saved timestamp
        Timestamp savedTimestamp = PreferenceUtil.getTimestamp();
        LogUtil.i("TimestampLogic", "logId: " + logId + " Saved TimeStamp : " + savedTimestamp.toString());
        // The static timestamp is replaced at once, but the saved team and friend values are
        // written only in onGetFinished after the matching fetch succeeds.
        timestamp = new Timestamp(timestampResponse);
        LogUtil.i("TimestampLogic", "logId: " + logId + " got TimeStamp : " + timestamp.toString());

        boolean getFriendReq;

        // 团队联动
        timestampChanged = savedTimestamp.teamTimestamp != timestampResponse.teamTimestamp;

        // 黑名单
        getFriendReq = savedTimestamp.blacklistTimestamp != timestampResponse.blacklistTimestamp;

        // 删除好友
        if (savedTimestamp.commonDeletedTimestamp != timestampResponse.commonDeletedTimestamp || PreferenceUtil.hasFlag("common_deleted")) {
            SetCommonDeletedCommand setCommonDeletedCommand = new SetCommonDeletedCommand();
            setCommonDeletedCommand.setLogId(logId);
            NetworkManager.getInstance().send(setCommonDeletedCommand);
            PreferenceUtil.clearFlag("common_deleted");
        }

        // 获取团队
        ContactLogic.getInstance().fetchTeams(logId);
        if (getFriendReq) {
            ContactLogic.getInstance().fetchBlacklist(logId);
        }


    }

    /**
     * 联系人请求完成后调用
     *
     * @param type         GetType
     * @param logId        logId
     * @param fetchSuccess 是否全部成功获取
     */
    public void onGetFinished(GetType type, long logId, boolean fetchSuccess) {
        // Only TEAM and FRIEND are handled; GROUP and TOPIC leave the switch with no effect.
        switch (type) {
            case TEAM:
                // A failed team fetch leaves timestampChanged set and does not start the friend
                // fetch.
                if (fetchSuccess) {
                    timestampChanged = false;
                    if (null != timestamp) {
                        // The null check covers calls made before any successful timestamp
                        // response.
                        PreferenceUtil.putLong("timestamp_team", timestamp.teamTimestamp);
                    }

                    LoginLogger.log(LoginLogger.LogTypeEnum.getTeam,
                            "[END]get team end " + logId);

                    UIEvent.getInstance().sendEvent(26);
                    // Clears the ready flag, the retry count and ContactLogic's state before
                    // starting a new friend fetch with the same logId.
                    TimestampLogic.resetFriendsReady();
                    ContactLogic.blockRetryCount = 0;
                    ContactLogic.getInstance().reset();
                    ContactLogic.getInstance().fetchFriends(logId);
                }
                break;
            case FRIEND:
                if (fetchSuccess) {
                    if (timestamp != null) {
                        PreferenceUtil.putLong("timestamp_friend", timestamp.friendTimestamp);
                    }
                }

                // Unlike the team case, the steps from here run even when the friend fetch failed.
                LoginLogger.log(LoginLogger.LogTypeEnum.getFriend,
                        "[END]getFriends end " + logId);

                // resetIfReady logs the flag and then clears it again.
                friendsReady = true;
                resetIfReady(logId);
                LogUtil.d("TimestampLogic", "XPLogin::好友列表返回成功");
                EmployeeGateLogic.setFriendListPending(true);
                EmployeeGateLogic.runStage(1);
                break;
        }
    }

    private static boolean friendsReady = false;


    private static void resetFriendsReady() {
        friendsReady = false;
    }

    private void resetIfReady(long logId) {
        if (TimestampLogic.isFriendsReady()) {
            resetFriendsReady();
        }
    }

    private static boolean isFriendsReady() {
        LogUtil.d("TimestampLogic", "isLoginReady " + friendsReady);
        return friendsReady;
    }
}
