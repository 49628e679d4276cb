package com.baidu.hi.logic;

import com.baidu.hi.eapp.logic.EmployeeGateLogic;

/**
 * The data that comes with the account after each login: a member of a corp loads the corp's
 * directory (the org tree and which friends are colleagues) through the employee gate; a personal
 * account only learns which of its friends work for a corp.
 */
public class CorpLogic {

    private static final CorpLogic instance = new CorpLogic();

    public static CorpLogic getInstance() {
        return instance;
    }

    public void loadCorpData() {
        EmployeeGateLogic.setOrgTreePending(true);
        EmployeeGateLogic.setFriendInfoPending(true);
        EmployeeGateLogic.notifyLoginSuccess();
        EmployeeGateLogic.sendQueryStatusCommand();
    }

    public void loadPersonalData() {
        EmployeeGateLogic.setFriendInfoPending(true);
        EmployeeGateLogic.notifyLoginSuccess();
        EmployeeGateLogic.runStage(1);
    }
}
