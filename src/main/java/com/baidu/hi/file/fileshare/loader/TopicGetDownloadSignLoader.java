/*
 * Builds the POST body for /topic/get/download from shareId, tid, fid, retry and host. It is
 * serialized once in the constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicGetDownloadSignLoader extends FShareLoader {
    private final long shareId;
    private final long tid;
    private final String fid;
    private final int retry;
    private final String host;

    public TopicGetDownloadSignLoader(long shareId, long tid, String fid, int retry, String host) {
        apiPath = "/topic/get/download";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.shareId = shareId;
        this.tid = tid;
        this.fid = fid;
        this.retry = retry;
        this.host = host;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("shareId", shareId);
            o.put("tid", tid);
            o.put("fid", fid);
            // The retry count is passed through unchanged as an int. This loader holds one fixed
            // value, so each attempt with a different count needs a new loader.
            o.put("retry", retry);
            o.put("host", host);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "TopicGetDownloadSignLoader";
    }
}
