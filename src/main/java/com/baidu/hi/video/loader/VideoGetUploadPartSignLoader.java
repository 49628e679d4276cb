/*
 * Builds the POST body for /user/get/upmulti with op "getsign", requesting signatures for parts of
 * one multipart upload. Each part adds its part number and bmd5 to a "parts" array, next to the
 * file id, upload id and host. The constructor stores all inputs before calling buildParams, which
 * sets the body once.
 */
package com.baidu.hi.video.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FSharePart;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoGetUploadPartSignLoader extends FShareLoader {
    private final String fid;
    private final String host;
    private final String uploadId;
    /**
     * Public, unlike the other fields, so code outside the loader can read the part list after
     * construction.
     */
    public final List<FSharePart> parts;
    public VideoGetUploadPartSignLoader(final String fid, final String host, final String uploadId, final List<FSharePart> parts) {
        apiPath = "/user/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;

        this.fid = fid;
        this.host = host;
        this.uploadId = uploadId;
        this.parts = parts;

        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    public boolean buildParams() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("op", "getsign");
            jObj.put("fid", fid);
            jObj.put("uploadId", uploadId);
            jObj.put("host", host);

            JSONArray jArray = new JSONArray();
            // A null list is treated as empty and sends "parts": [] instead of failing.
            int len = null == parts ? 0 : parts.size();
            for (int i = 0; i < len; ++i) {
                FSharePart fChunkMD5 = parts.get(i);
                JSONObject nJObj = new JSONObject();
                // Keys here are "pn" and "bmd5"; the notify loader uses "partNumber" and "eTag"
                // for its parts.
                nJObj.put("pn", fChunkMD5.partNum);
                nJObj.put("bmd5", fChunkMD5.bmd5);
                jArray.put(nJObj);
            }
            jObj.put("parts", jArray);

            setParams(jObj.toString());
        } catch (JSONException e) {
            // On failure the stack trace is printed, setParams is not reached, and false is
            // returned.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String getLoaderName() {
        return "VideoGetUploadPartSignLoader";
    }
}
