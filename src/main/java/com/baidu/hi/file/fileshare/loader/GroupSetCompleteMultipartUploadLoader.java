/*
 * Builds the POST body for /group/set/upnotify, which sends the part numbers and eTags of a group
 * multipart upload with requestId, gid, fid and uploadId. Unlike the sign requests, each part goes
 * out as {"partNumber", "eTag"} taken from FShareCompletePart. The JSON string is built once in
 * the constructor and handed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareCompletePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetCompleteMultipartUploadLoader extends FShareLoader {
    private final long requestId;
    private final long gid;
    private final String fid;
    private final String uploadId;
    public final List<FShareCompletePart> parts;

    public GroupSetCompleteMultipartUploadLoader(long requestId, long gid, String fid, String uploadId, List<FShareCompletePart> parts) {
        apiPath = "/group/set/upnotify";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.requestId = requestId;
        this.gid = gid;
        this.fid = fid;
        this.uploadId = uploadId;
        this.parts = parts;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("requestId", requestId);
            o.put("gid", gid);
            o.put("fid", fid);
            o.put("uploadId", uploadId);
            JSONArray array = new JSONArray();
            // List order is kept, and an empty list sends "parts": []. A null list throws
            // NullPointerException from the loop, which the JSONException catch does not handle.
            for (FShareCompletePart p : parts) {
                array.put(new JSONObject().put("partNumber", p.partNum).put("eTag", p.etag));
            }
            o.put("parts", array);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GroupSetCompleteMultipartUploadLoader";
    }
}
