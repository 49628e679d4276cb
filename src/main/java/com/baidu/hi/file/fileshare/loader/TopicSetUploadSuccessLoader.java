/*
 * Builds the three-key POST body {logId, tid, fid} for /topic/set/upload, serialized once in the
 * constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicSetUploadSuccessLoader extends FShareLoader {
    private final long logId;
    private final long tid;
    private final String fid;

    public TopicSetUploadSuccessLoader(long logId, long tid, String fid) {
        apiPath = "/topic/set/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.logId = logId;
        this.tid = tid;
        this.fid = fid;
        setMethodType(FShareMethodType.POST);
        // Stays last so the final fields it reads already hold the constructor arguments instead
        // of 0 and null.
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("logId", logId);
            o.put("tid", tid);
            // A null fid is left out of the object rather than sent as JSON null.
            o.put("fid", fid);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "TopicSetUploadSuccessLoader";
    }
}
