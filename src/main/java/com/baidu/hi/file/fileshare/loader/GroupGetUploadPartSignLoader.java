/*
 * Builds the POST body that asks /group/get/upmulti, with op "getsign", for signatures of a group
 * file's upload parts. The constructor stores its arguments and then serializes them once into a
 * JSON string passed to setParams, so later changes to the fields or to the list do not reach the
 * body.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupGetUploadPartSignLoader extends FShareLoader {
    private final long requestId;
    private final long gid;
    private final String fid;
    private final String host;
    private final String uploadId;
    public final List<FSharePart> parts;

    public GroupGetUploadPartSignLoader(long requestId, long gid, String fid, String host, String uploadId, List<FSharePart> parts) {
        apiPath = "/group/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.requestId = requestId;
        this.gid = gid;
        this.fid = fid;
        this.host = host;
        this.uploadId = uploadId;
        this.parts = parts;
        setMethodType(FShareMethodType.POST);
        // Must stay after the assignments, because buildParams reads the final fields, which would
        // still be 0 or null before them.
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("op", "getsign");
            o.put("requestId", requestId);
            o.put("gid", gid);
            o.put("fid", fid);
            o.put("host", host);
            o.put("uploadId", uploadId);
            JSONArray array = new JSONArray();
            // Parts keep list order as {"pn", "bmd5"} objects; an empty list sends an empty array.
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
        return "GroupGetUploadPartSignLoader";
    }
}
