/*
 * Builds the POST body for /user/get/upmulti with op "getsign": fid, uploadId, host, each part's
 * number and bmd5, and the target id and type. InitMultipartUploadLoader posts to the same path
 * with op "init", so op separates the two. The body is serialized once in the constructor and
 * passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPartSignLoader extends FShareLoader {
    private final String fid;
    private final String uploadId;
    private final String host;
    public final List<FSharePart> parts;
    private final long targetId;
    private final int targetType;

    public UploadPartSignLoader(String fid, String uploadId, String host, List<FSharePart> parts, long targetId, int targetType) {
        apiPath = "/user/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.fid = fid;
        this.uploadId = uploadId;
        this.host = host;
        this.parts = parts;
        this.targetId = targetId;
        this.targetType = targetType;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("op", "getsign");
            o.put("fid", fid);
            o.put("uploadId", uploadId);
            o.put("host", host);
            JSONArray array = new JSONArray();
            // One {"pn", "bmd5"} object is written per list entry, in list order. Duplicates are
            // not merged, and a null list throws NullPointerException outside the JSONException
            // catch.
            for (FSharePart p : parts) {
                array.put(new JSONObject().put("pn", p.partNum).put("bmd5", p.bmd5));
            }
            o.put("parts", array);
            o.put("target", targetId);
            o.put("targetType", targetType);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "UploadPartSignLoader";
    }
}
