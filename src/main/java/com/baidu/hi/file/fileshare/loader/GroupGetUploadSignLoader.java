/*
 * Builds the POST body for /group/get/upload as one flat JSON object of uid, gid, file name, size,
 * md5, host and bmd5. It is serialized once at the end of the constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupGetUploadSignLoader extends FShareLoader {
    private final long uid;
    private final long gid;
    private final String fileName;
    private final long fileSize;
    private final String md5;
    private final String host;
    private final String bmd5;

    public GroupGetUploadSignLoader(long uid, long gid, String fileName, long fileSize, String md5, String host, String bmd5) {
        apiPath = "/group/get/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.gid = gid;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.host = host;
        this.bmd5 = bmd5;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("gid", gid);
            // File name and size go out under the short keys "fn" and "fs". A null string argument
            // leaves its key out, since org.json's put drops null values.
            o.put("fn", fileName);
            o.put("fs", fileSize);
            o.put("md5", md5);
            o.put("host", host);
            o.put("bmd5", bmd5);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GroupGetUploadSignLoader";
    }
}
