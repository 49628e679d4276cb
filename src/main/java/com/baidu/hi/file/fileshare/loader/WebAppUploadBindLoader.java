/*
 * Builds the POST body {agentId, taskId, fid, md5} for /webapp/set/bind, serialized once at the
 * end of the constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppUploadBindLoader extends FShareLoader {
    private final long agentId;
    private final long taskId;
    private final String fid;
    private final String md5;

    public WebAppUploadBindLoader(long agentId, long taskId, String fid, String md5) {
        apiPath = "/webapp/set/bind";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.agentId = agentId;
        this.taskId = taskId;
        this.fid = fid;
        this.md5 = md5;
        setMethodType(FShareMethodType.POST);
        // Called last because it reads the final fields, which hold 0 and null until the
        // assignments above run.
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("agentId", agentId);
            o.put("taskId", taskId);
            o.put("fid", fid);
            // Null fid or md5 values are dropped from the object by org.json rather than sent as
            // JSON null.
            o.put("md5", md5);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "WebAppUploadBindLoader";
    }
}
