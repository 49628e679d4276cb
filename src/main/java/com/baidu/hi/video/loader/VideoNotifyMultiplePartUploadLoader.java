/*
 * Builds the POST body for /user/set/upnotify, which lists the parts of a multipart upload under a
 * file id and an upload id. Each part is sent as its part number with its ETag. The constructor
 * stores its inputs and then calls buildParams once.
 */
package com.baidu.hi.video.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareCompletePart;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoNotifyMultiplePartUploadLoader extends FShareLoader {
    private final List<FShareCompletePart> parts;
    private final String fid;
    private final String uploadId;

    public VideoNotifyMultiplePartUploadLoader(final String fid, final String uploadId, final List<FShareCompletePart> parts) {
        apiPath = "/user/set/upnotify";
        baseUrl = Constant.FSHARE_BASE_URL;

        this.fid = fid;
        this.uploadId = uploadId;
        this.parts = parts;

        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    public boolean buildParams() {
        JSONObject jObj = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();

            // A null list is sent as an empty parts array. Example: parts numbered 1 and 2 give
            // [{"partNumber":1,"eTag":…},{"partNumber":2,"eTag":…}] in list order.
            int len = null == parts ? 0 : parts.size();
            for (int i = 0; i < len; ++i) {
                FShareCompletePart fChunkETag = parts.get(i);
                JSONObject nJObj = new JSONObject();
                nJObj.put("partNumber", fChunkETag.partNum);
                nJObj.put("eTag", fChunkETag.etag);
                jArray.put(nJObj);
            }

            // The array is built before these puts, but a JSONException in either stage still ends
            // in the same catch and returns false.
            jObj.put("fid", fid);
            jObj.put("uploadId", uploadId);
            jObj.put("parts", jArray);

            setParams(jObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String getLoaderName() {
        return "VideoNotifyMultiplePartUploadLoader";
    }
}
