/*
 * Builds the POST body for /topic/set/upnotify: uid, tid, fid, the upload token and every part as
 * a {"partNumber", "eTag"} object. It mirrors the group version, with uid in place of requestId
 * and tid in place of gid. The string is built once in the constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareCompletePart;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicSetCompleteMultipartUploadLoader extends FShareLoader {
    private final long uid;
    private final long tid;
    private final String fid;
    private final String uploadToken;
    public final List<FShareCompletePart> parts;

    public TopicSetCompleteMultipartUploadLoader(long uid, long tid, String fid, String uploadToken, List<FShareCompletePart> parts) {
        apiPath = "/topic/set/upnotify";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.tid = tid;
        this.fid = fid;
        this.uploadToken = uploadToken;
        this.parts = parts;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("tid", tid);
            o.put("fid", fid);
            // The token goes out under "uploadId", the same key TopicGetUploadPartSignLoader uses
            // for it.
            o.put("uploadId", uploadToken);
            JSONArray array = new JSONArray();
            // Parts keep list order; an empty list sends an empty array.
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
        return "TopicSetCompleteMultipartUploadLoader";
    }
}
