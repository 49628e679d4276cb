/*
 * Builds the POST body for /topic/get/upmulti with op "getsign", listing each part's number and
 * bmd5 together with uid, tid, fid, host and the upload token. The JSON is serialized once at the
 * end of the constructor and passed to setParams, so the public parts list can change later
 * without affecting it.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicGetUploadPartSignLoader extends FShareLoader {
    private final long uid;
    private final long tid;
    private final String fid;
    private final String host;
    private final String uploadToken;
    public final List<FSharePart> parts;

    public TopicGetUploadPartSignLoader(long uid, long tid, String fid, String host, String uploadToken, List<FSharePart> parts) {
        apiPath = "/topic/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.tid = tid;
        this.fid = fid;
        this.host = host;
        this.uploadToken = uploadToken;
        this.parts = parts;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("op", "getsign");
            o.put("uid", uid);
            o.put("tid", tid);
            o.put("fid", fid);
            o.put("host", host);
            // The uploadToken field is sent under the key "uploadId", the same key the group and
            // user part-sign bodies use.
            o.put("uploadId", uploadToken);
            JSONArray array = new JSONArray();
            // An empty list sends "parts": []; a null list throws NullPointerException outside the
            // catch.
            for (FSharePart p : parts) {
                array.put(new JSONObject().put("pn", p.partNum).put("bmd5", p.bmd5));
            }
            o.put("parts", array);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "TopicGetUploadPartSignLoader";
    }
}
