/*
 * Holds the details of one failed transfer as public final fields, each set once by the
 * constructor. FShareFileReport copies every field into its own body key of an alarm record, with
 * serverIp written as http_ip.
 */
package com.baidu.hi.file.fileshare.report;

/**
 * 文件传输失败信息
 */
public class FailInfo {
    //失败发生的阶段
    public final int failStage;
    //http code
    public final String httpCode;
    //接口返回的错误类型
    public final String ecode;
    //错误信息
    public final String emsg;
    //http的 header
    public final String httpHead;
    //http的 Cookies
    public final String httpCookies;
    //代理
    public final String proxy;
    //域名
    public final String host;
    //重试次数
    public final int retryTimes;
    //http 对应的服务器ip
    public final String serverIp;

    /**
     * Arguments are stored unchecked and in this order, so swapped string arguments silently land
     * in the wrong report keys.
     */
    public FailInfo(int failStage, String httpCode, String ecode, String emsg, String httpHead, String httpCookies,
                    String proxy, String host, int retryTimes, String serverIp) {
        this.failStage = failStage;
        this.httpCode = httpCode;
        this.ecode = ecode;
        this.emsg = emsg;
        this.httpHead = httpHead;
        this.httpCookies = httpCookies;
        this.proxy = proxy;
        this.host = host;
        this.retryTimes = retryTimes;
        this.serverIp = serverIp;
    }
}
