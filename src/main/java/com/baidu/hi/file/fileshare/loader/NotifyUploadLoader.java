/*
 * Builds the POST body {fid, target, targetType} for /user/set/upload, serialized once in the
 * constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyUploadLoader extends FShareLoader {
    private final String fid;
    private final long targetId;
    private final int targetType;

    public NotifyUploadLoader(String fid, long targetId, int targetType) {
        apiPath = "/user/set/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.fid = fid;
        this.targetId = targetId;
        this.targetType = targetType;
        setMethodType(FShareMethodType.POST);
        // Runs after the assignments. Called before them, it would read 0 for the target values
        // and null for fid, which org.json then leaves out.
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("fid", fid);
            o.put("target", targetId);
            o.put("targetType", targetType);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "NotifyUploadLoader";
    }
}
