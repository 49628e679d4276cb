/*
 * Requests from /group/get/download under Constant.FSHARE_BASE_URL for one file of one group. The
 * JSON body is made once in the constructor, so load() can follow construction directly.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupGetDownloadSignLoader extends FShareLoader {
    private final long uid;
    private final long gid;
    private final String fid;
    private final int retry;
    private final String host;

    public GroupGetDownloadSignLoader(long uid, long gid, String fid, int retry, String host) {
        apiPath = "/group/get/download";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.gid = gid;
        this.fid = fid;
        this.retry = retry;
        this.host = host;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    /**
     * Keys match the field names one to one: uid, gid, fid, retry and host. retry goes out as
     * given, and a null fid or host is left out of the body.
     */
    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("gid", gid);
            o.put("fid", fid);
            o.put("retry", retry);
            o.put("host", host);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GroupGetDownloadSignLoader";
    }
}
