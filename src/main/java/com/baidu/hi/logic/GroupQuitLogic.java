/*
 * Quits a group in two steps over the command network: first a verify-code request, then the quit
 * request carrying the verify data. The singleton registers itself with the dispatcher for both
 * command names, so onResponse receives both replies. gid and the static lastResponse carry state
 * between the steps: quitGroup saves the group id, the verify reply is kept in lastResponse, and
 * sendQuitGroupRequest reads its token, seed and sign. Results and errors reach the UI as numeric
 * UIEvent codes.
 */
package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.GroupQuitCommand;
import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.command.VerifyCodeType;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.GroupSimpleResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.VerifyCodeDownloader;

import java.util.ArrayList;
import java.util.List;

public class GroupQuitLogic implements CommandListener {

    private static volatile GroupQuitLogic instance;
    /**
     * Group being quit, set by quitGroup and used when the verify reply arrives.
     */
    private long gid;

    public static GroupQuitLogic getInstance() {
        if (instance == null) {
            synchronized (GroupQuitLogic.class) {
                if (instance == null) {
                    instance = new GroupQuitLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Registering here adds the listener once, when the singleton is first made.
     */
    private GroupQuitLogic() {
        NetworkManager.getInstance().getDispatcher().addListener(this);
    }

    @Override
    public List<String> getCommandNames() {
        List<String> list = new ArrayList<>();
        list.add(GroupQuitCommand.getAction());
        list.add(VerifyCodeCommand.getCommandName());
        return list;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {
    }

    /**
     * Static and overwritten by every VerifyResponse received, not only quit-group ones.
     */
    public static VerifyResponse lastResponse;

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        if (response instanceof GroupSimpleResponse) {
            switch (((GroupSimpleResponse) response).code) {
                // 200 sends no event; 410 sends 4128 and any other code sends 4112.
                case 200:
                    break;
                case 410:
                    UIEvent.getInstance().sendEvent(4128);
                    break;
                default:
                    UIEvent.getInstance().sendEvent(4112);
                    break;
            }
        } else if (response instanceof VerifyResponse) {
            lastResponse = (VerifyResponse) response;
            // Assumes the command paired with a VerifyResponse is a VerifyCodeCommand; only
            // quit-group verify replies go further.
            if (command != null && ((VerifyCodeCommand) command).verifyCodeType == VerifyCodeType.VerifyCodeQuitGroup) {
                if (lastResponse.verifyAnswer != null) {
                    // An answer already present is passed as the quit reason, going straight to
                    // step two with the saved gid.
                    sendQuitGroupRequest(gid, lastResponse.verifyAnswer);
                } else if (!StringUtils2.isNull(lastResponse.verifyToken)) {
                    // With only a token, the verify code is downloaded instead of quitting.
                    VerifyCodeDownloader.getInstance().downloadVerifyCode(lastResponse.verifyToken, false);
                } else {
                    UIEvent.getInstance().sendEvent(4112);
                }
            }

        }

    }

    /***
     * 退群第一步，发送验证请求
     *
     * @param gid 群id
     */
    public boolean quitGroup(long gid) {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(HiApplication.context.getResources().getString(R.string.chat_net_fail));
            return false;
        }
        // A gid of 0 sends nothing but still returns true; false means only that there is no
        // network.
        if (0 != gid) {
            this.gid = gid;
            NetworkManager.getInstance().send(new VerifyCodeCommand(VerifyCodeType.VerifyCodeQuitGroup, AccountManager.getInstance().getCurrentImid(), AccountManager.getInstance().getAccount(), 0, 0), this);
        }
        return true;
    }

    /***
     * 退群第二步,发送退群请求
     */
    public boolean sendQuitGroupRequest(long gid, String reason) {
        if (!NetworkUtil.isConnected()) {
            ToastUtil.showToast(HiApplication.context.getResources().getString(R.string.group_net_null));
            return false;
        }
        if (0 != gid) {
            this.gid = gid;
            // Needs lastResponse from an earlier verify reply; with none it is null and this line
            // throws NullPointerException.
            NetworkManager.getInstance().send(new GroupQuitCommand(gid, lastResponse.verifyToken, lastResponse.verifySeed,
                    lastResponse.verifySign, reason));
        }
        return true;
    }

}
