/*
 * The base parameters are the baiduId value and an image type. When a valid login status is
 * supplied, the command switches to version "2.0" and adds network and last-connection details.
 * Two builders create the status objects, and their isValid checks decide which extra parameters
 * are added. buildBody returns null, and getAction returns the "imagesvr:" prefix.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;

/**
 * 用于上报获取图片服务器IP、端口等前置操作的结果
 *
 */
public class ImageSrvCommand extends BaseCommand3 {

    private static final String ACTION = "imagesvr:";

    private final long baiduId;

    public final boolean isNormal;

    private LoginStatus loginStatus;

    private ImageServerStatus imageServerStatus;

    private ImageSrvCommand(long baiduId, boolean isNormal) {
        // The method name is empty and the version starts at "1.0"; applyLoginStatus may later
        // raise it to "2.0".
        super("imagesvr", "", "1.0");
        this.baiduId = baiduId;
        this.isNormal = isNormal;
        // initParams reads baiduId and isNormal, so it runs only after both are assigned.
        initParams();
    }

    public ImageSrvCommand(long baiduId,boolean isNormal, LoginStatus loginStatus, ImageServerStatus imageServerStatus) {
        this(baiduId, isNormal);
        this.loginStatus = loginStatus;
        this.imageServerStatus = imageServerStatus;
        // Runs after both status fields are assigned; with a null or invalid loginStatus nothing
        // more is added, even if imageServerStatus is valid.
        applyLoginStatus();
    }

    private void initParams() {
        addParam("from", String.valueOf(baiduId));
        // imgtype is "0" when isNormal is true and "1" otherwise.
        if (isNormal) {
            addParam("imgtype", "0");
        } else {
            addParam("imgtype", "1");
        }
    }

    @Override
    protected String buildBody() {
        return null;
    }

    private void applyLoginStatus() {
        if (loginStatus != null && loginStatus.isValid()) {
            // Assigns the version field inherited from the base class, so a valid login status
            // changes the version this command carries.
            this.version = "2.0";
            addParam("domain", loginStatus.domain);
            addParam("net", loginStatus.net);

            // Without valid server details, only times="0" is added; e.g. a builder that set
            // lastIp but not lastPorts fails isValid and sends times="0" with no lastIP, lastPorts
            // or lastResult.
            if (imageServerStatus != null && imageServerStatus.isValid()) {
                addParam("times", Integer.toString(imageServerStatus.connectTimes));
                addParam("lastIP", imageServerStatus.lastIp);
                addParam("lastPorts", imageServerStatus.lastPorts);
                addParam("lastResult", Integer.toString(imageServerStatus.lastResult));
            } else {
                addParam("times", "0");
            }
        }
    }

    public static LoginStatusBuilder newLoginStatusBuilder() {
        return new LoginStatusBuilder();
    }

    public static ServerStatusBuilder newServerStatusBuilder() {
        return new ServerStatusBuilder();
    }

    @Override
    public String toString() {
        // Includes version, which shows whether applyLoginStatus switched it to "2.0".
        return "ImageSrvCommand{" +
                "version=" + version +
                "baiduId=" + baiduId +
                ", isNormal=" + isNormal +
                ", loginStatus=" + loginStatus +
                ", imageServerStatus=" + imageServerStatus +
                '}';
    }

    public static String getAction() {
        return ACTION;
    }

    public static class ImageServerStatus {
        final int connectTimes;
        final String lastIp;
        final String lastPorts;
        final int lastResult;

        ImageServerStatus(int connectTimes, String lastIp, String lastPorts, int lastResult) {
            this.connectTimes = connectTimes;
            this.lastIp = lastIp;
            this.lastPorts = lastPorts;
            this.lastResult = lastResult;
        }
        boolean isValid() {
            // Valid only when both lastIp and lastPorts are non-empty; connectTimes and lastResult
            // are not checked.
            return !TextUtils.isEmpty(lastIp) && !TextUtils.isEmpty(lastPorts);
        }

        @Override
        public String toString() {
            return "ImageServerStatus{" +
                    "connectTimes=" + connectTimes +
                    ", lastIP='" + lastIp + '\'' +
                    ", lastPorts='" + lastPorts + '\'' +
                    ", lastResult=" + lastResult +
                    '}';
        }
    }

    public static class LoginStatus {
        final String domain;

        final String net;

        LoginStatus(String domain, String net) {
            this.domain = domain;
            this.net = net;
        }
        boolean isValid() {
            // Both domain and net must be non-empty; a builder left unset produces nulls and fails
            // this check.
            return !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(net);
        }

        @Override
        public String toString() {
            return "LoginStatus{" +
                    "domain='" + domain + '\'' +
                    ", net='" + net + '\'' +
                    '}';
        }
    }

    public static class LoginStatusBuilder {

        private String domain;

        private String net;

        LoginStatusBuilder() {
        }

        public LoginStatusBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public LoginStatusBuilder setNet(String net) {
            this.net = net;
            return this;
        }

        public LoginStatus build() {
            // build always returns an object, but fields never set stay null, so the result may
            // fail isValid.
            return new LoginStatus(domain, net);
        }
    }

    public static class ServerStatusBuilder {

        /**
         * Fields never set keep their defaults: 0 for the ints and null for the strings.
         */
        private int connectTimes;

        private String lastIp;

        private String lastPorts;

        private int lastResult;

        ServerStatusBuilder() {
        }

        public ServerStatusBuilder setConnectTimes(int connectTimes) {
            this.connectTimes = connectTimes;
            return this;
        }

        public ServerStatusBuilder setLastIp(String lastIp) {
            this.lastIp = lastIp;
            return this;
        }

        public ServerStatusBuilder setLastPorts(String lastPorts) {
            this.lastPorts = lastPorts;
            return this;
        }

        public ServerStatusBuilder setLastResult(int lastResult) {
            this.lastResult = lastResult;
            return this;
        }

        public ImageServerStatus build() {
            // Copies the current builder values, so calling build again after more setters gives a
            // separate object.
            return new ImageServerStatus(connectTimes, lastIp, lastPorts, lastResult);
        }
    }
}
