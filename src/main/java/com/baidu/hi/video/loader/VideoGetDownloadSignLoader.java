/*
 * Builds a POST request to the file-share /user/get/download path that asks for a download
 * signature for one file. The constructor sets the path, base URL and method, stores the sender,
 * group id, file id and host, and then calls buildParams. The body is therefore fixed at
 * construction.
 */
package com.baidu.hi.video.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoGetDownloadSignLoader extends FShareLoader {
    private final long senderId;
    private final long gid;
    private final String fid;
    private final String host;

    public VideoGetDownloadSignLoader(final long senderId, final long gid, final String fid, final String host) {
        apiPath = "/user/get/download";
        baseUrl = Constant.FSHARE_BASE_URL;

        this.senderId = senderId;
        this.gid = gid;
        this.fid = fid;
        this.host = host;

        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    @Override
    public String getLoaderName() {
        return "VideoGetDownloadSignLoader";
    }

    /**
     * Returns false if JSON building fails, and setParams is then not called; the constructor
     * ignores the result. gid is sent only when positive, so a gid of 0 leaves the key out of the
     * body.
     */
    public boolean buildParams() {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("sender", senderId);
            jObj.put("fid", fid);
            if (gid > 0) {
                jObj.put("gid", gid);
            }
            jObj.put("host", host);
            setParams(jObj.toString());
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

}
