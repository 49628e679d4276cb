/*
 * Requests from /user/get/download under Constant.FSHARE_BASE_URL, sending sender, session key,
 * file id, preload target, host and target as JSON. The body is built once in the constructor from
 * final fields, so the loader is ready for load() as soon as it exists.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSignLoader extends FShareLoader {
    private final long sender;
    private final long sessionKey;
    private final String fid;
    private final long preloadTargetId;
    private final String host;
    private final long targetId;
    private final int targetType;

    public FileSignLoader(long sender, long sessionKey, String fid, long preloadTargetId, String host, long targetId, int targetType) {
        apiPath = "/user/get/download";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.sender = sender;
        this.sessionKey = sessionKey;
        this.fid = fid;
        this.preloadTargetId = preloadTargetId;
        this.host = host;
        this.targetId = targetId;
        this.targetType = targetType;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    /**
     * Some JSON keys differ from the field names: preloadTargetId is sent as preloadTarget and
     * targetId as target. JSONObject.put with a null value removes the key, so a null fid or host
     * is left out of the body.
     */
    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("sender", sender);
            o.put("sessionKey", sessionKey);
            o.put("fid", fid);
            o.put("preloadTarget", preloadTargetId);
            o.put("host", host);
            o.put("target", targetId);
            o.put("targetType", targetType);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "FileSignLoader";
    }
}
