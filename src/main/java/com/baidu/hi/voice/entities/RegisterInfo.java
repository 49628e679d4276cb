/*
 * An immutable holder for registration data: action, ip, network type, status, two version
 * strings, an int enableTransPstn and a pstn string. All are fixed by the single constructor and
 * read back through getters.
 */
package com.baidu.hi.voice.entities;

/**
 * 注册信息实体类。
 *
 */
public class RegisterInfo {
    private String action;
    private String ip;
    private String netType;
    private String status;
    private String sdkVersion;
    private String version;
    private int enableTransPstn;
    private String pstn;

    public RegisterInfo(String action, String ip, String netType, String status, String sdkVersion, String version, int enableTransPstn, String pstn) {
        this.action = action;
        this.ip = ip;
        this.netType = netType;
        this.status = status;
        this.sdkVersion = sdkVersion;
        this.version = version;
        this.enableTransPstn = enableTransPstn;
        this.pstn = pstn;
    }

    public String getAction() {
        return action;
    }

    public String getIp() {
        return ip;
    }

    public String getNetType() {
        return netType;
    }

    public String getStatus() {
        return status;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getVersion() {
        return version;
    }

    public int getEnableTransPstn() {
        return enableTransPstn;
    }

    public String getPstn() {
        return pstn;
    }

    @Override
    public String toString() {
        // Builds a one-line form listing all eight fields. String fields are single-quoted except
        // netType and status, and null fields print as null.
        return "RegisterEntity{" +
                "action='" + action + '\'' +
                ", ip='" + ip + '\'' +
                ", netType=" + netType +
                ", status=" + status +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", version='" + version + '\'' +
                ", enableTransPstn=" + enableTransPstn +
                ", pstn='" + pstn + '\'' +
                '}';
    }
}
