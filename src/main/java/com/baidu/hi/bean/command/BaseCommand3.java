package com.baidu.hi.bean.command;

import com.baidu.hi.net.NetworkManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One IM request: the line "commandGroup version R seq", then "method:command", one "key:value" line per param, then
 * content-type and content-length, a blank line and the body that buildBody writes.
 */
public abstract class BaseCommand3 {

    /** Module of the request, e.g. hchat, user, msg. */
    public final String commandGroup;

    /** Method within the module, e.g. create, login_ready. */
    public final String command;

    public String version;

    public final int seq;

    protected final Map<String, String> params = new LinkedHashMap<>();

    private long logId;

    /** Milliseconds to wait for the answer before the listener hears onTimeout. */
    private long timeout = 30000;

    protected BaseCommand3(String commandGroup, String method, String version) {
        this.commandGroup = commandGroup;
        this.command = method;
        this.version = version;
        this.seq = NetworkManager.nextSequence();
        if (method != null && !method.isEmpty()) {
            params.put("method", method);
        }
    }

    public void addParam(String key, String value) {
        params.put(key, value == null ? "" : value);
    }

    /**
     * Adds a time stamp and an MD5 signature over the params written so far.
     */
    protected void addSignParams() {
        addParam("sign_time", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            addParam("sign", hex.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message of the cloud (type 7) kind. */
    public void markCloudMsg() {
        addParam("cloud", "1");
    }

    public void setLogId(long logId) {
        this.logId = logId;
        addParam("logid", String.valueOf(logId));
    }

    public long getLogId() {
        return logId;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    /** XML body, or null for none. */
    protected abstract String buildBody();

    public byte[] toBytes() {
        String body = buildBody();
        byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        sb.append(commandGroup).append(' ').append(version).append(" R ").append(seq).append("\r\n");
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append("\r\n");
        }
        sb.append("content-type:text\r\n");
        sb.append("content-length:").append(bodyBytes.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + bodyBytes.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(bodyBytes, 0, all, head.length, bodyBytes.length);
        return all;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + commandGroup + ":" + command + " " + version + " seq=" + seq + " " + params + "]";
    }
}
