/*
 * Builds the POST body for /webapp/get/upload from the file path, agentId, size, md5 and bmd5.
 * Unlike the user, group and topic sign requests, it sends no host; it is serialized once in the
 * constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppUploadSignLoader extends FShareLoader {
    private final String filePath;
    private final long agentId;
    private final long fileSize;
    private final String md5;
    private final String bmd5;

    public WebAppUploadSignLoader(String filePath, long agentId, long fileSize, String md5, String bmd5) {
        apiPath = "/webapp/get/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.filePath = filePath;
        this.agentId = agentId;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.bmd5 = bmd5;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            // The whole filePath, not just a name, is sent under "fn", the key the other upload
            // bodies use for the file name.
            o.put("fn", filePath);
            o.put("agentId", agentId);
            o.put("fs", fileSize);
            o.put("md5", md5);
            o.put("bmd5", bmd5);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "WebAppUploadSignLoader";
    }
}
