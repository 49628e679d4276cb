/*
 * Builds the POST body for /user/set/upnotify: fid, uploadId, the parts as {"partNumber", "eTag"}
 * objects, and the target id and type. The JSON string is built once at the end of the
 * constructor, so the public parts list can change afterwards without altering what is sent.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareCompletePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyMultipartUploadLoader extends FShareLoader {
    private final String fid;
    private final String uploadId;
    public final List<FShareCompletePart> parts;
    private final long targetId;
    private final int targetType;

    public NotifyMultipartUploadLoader(String fid, String uploadId, List<FShareCompletePart> parts, long targetId, int targetType) {
        apiPath = "/user/set/upnotify";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.fid = fid;
        this.uploadId = uploadId;
        this.parts = parts;
        this.targetId = targetId;
        this.targetType = targetType;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("fid", fid);
            o.put("uploadId", uploadId);
            JSONArray array = new JSONArray();
            // Parts are written in list order, one object each. Duplicates in the list are sent
            // twice, an empty list sends an empty array, and a null list throws
            // NullPointerException outside the catch.
            for (FShareCompletePart p : parts) {
                array.put(new JSONObject().put("partNumber", p.partNum).put("eTag", p.etag));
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
        return "NotifyMultipartUploadLoader";
    }
}
