/*
 * Exposes login-service configuration as constants read from DebugSetConfig and turns an
 * environment name into a Domain. The constants are set once, when the class is first loaded.
 * getPassDomain() reads the environment from the same config and passes it to
 * getPassDomain(String).
 */
package com.baidu.hi.sapi2.api;

import com.baidu.hi.utils.DebugSetConfig;
import com.baidu.sapi2.utils.enums.Domain;

public class HiSapiUtils {

    public static final String ACTION_SILENT_SHARE = "com.baidu.intent.action.SILENT_SHARE";

    /**
     * Static final fields are evaluated only once, at class initialization, so later changes to
     * DebugSetConfig are not seen here.
     */
    public static final String PASS_TPL = DebugSetConfig.getInstance().getPassTpl();
    public static final String PASS_APPID = DebugSetConfig.getInstance().getPassAppId();
    public static final String PASS_SIGN_KEY = DebugSetConfig.getInstance().getPassSignKey();

    public static final String PASS_RIMID_DEBUG = DebugSetConfig.getInstance().getPassRimIdDebug();
    public static final String PASS_RIMID_RELEASE = DebugSetConfig.getInstance().getPassRimIdRelease();

    public static final String PASS_SOFIRE_APPKEY = DebugSetConfig.getInstance().getPassSofireAppKey();
    public static final String PASS_SOFIRE_SECKEY = DebugSetConfig.getInstance().getPassSofireSecKey();
    public static final int PASS_SOFIRE_HOSTID = DebugSetConfig.getInstance().getPassSofireHostId();


    public static Domain getPassDomain() {
        return getPassDomain(DebugSetConfig.getInstance().getPassEnvironment());
    }

    /**
     * Matching ignores case, and anything unrecognized falls back to DOMAIN_ONLINE, including null
     * and the empty string. For example, "QA" gives DOMAIN_QA and "test" gives DOMAIN_ONLINE.
     */
    public static Domain getPassDomain(String domain) {
        Domain potentialDomain;
        if ("online".equalsIgnoreCase(domain)) {
            potentialDomain = Domain.DOMAIN_ONLINE;
        } else if ("qa".equalsIgnoreCase(domain)) {
            potentialDomain = Domain.DOMAIN_QA;
        } else if ("rd".equalsIgnoreCase(domain)) {
            potentialDomain = Domain.DOMAIN_RD;
        } else {
            potentialDomain = Domain.DOMAIN_ONLINE;
        }
        return potentialDomain;
    }
}
