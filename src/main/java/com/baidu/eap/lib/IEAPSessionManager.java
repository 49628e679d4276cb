package com.baidu.eap.lib;

/**
 * Session handling of the auth library; holds the kinds of third-party token a third-party login
 * can exchange for a session.
 */
public interface IEAPSessionManager {

    enum ThirdPartyTokenType {
        /** A login token this auth service issued to another app of the same account. */
        EAP_LOGIN_TOKEN(1);

        private final int type;

        ThirdPartyTokenType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
