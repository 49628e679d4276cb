package com.baidu.hi.logic;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.db.EappAgentRepository;
import com.baidu.hi.eapp.entity.EappEntity;

/**
 * Names and addresses the chat rows show beside the contacts: the name of the app (agent) a booth
 * card came from, and the address of the user's cloud drive ("sdurl" setting; chat rows offer
 * "forward to cloud" only when it is a usable address).
 */
public final class ContactManager2 {

    private static final ContactManager2 INSTANCE = new ContactManager2();

    private ContactManager2() {
    }

    public static ContactManager2 getInstance() {
        return INSTANCE;
    }

    public String getSdurl() {
        return PreferenceUtil.getString("sdurl", "");
    }

    /** Whether url is an http(s) address. */
    public boolean isUrlValid(String url) {
        return !TextUtils.isEmpty(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /** The app's name, its id while the app is not known. */
    public String getAgentName(long agentId) {
        EappEntity app = EappAgentRepository.getInstance().get(agentId);
        return app != null && !TextUtils.isEmpty(app.getName()) ? app.getName() : String.valueOf(agentId);
    }
}
