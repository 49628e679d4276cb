/*
 * Builds the POST body for /topic/get/upload from logId, tid, file name, size, md5, host and bmd5.
 * It is serialized once in the constructor and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicGetUploadSignLoader extends FShareLoader {
    private final long logId;
    private final long tid;
    private final String fileName;
    private final long fileSize;
    private final String md5;
    private final String host;
    private final String bmd5;

    public TopicGetUploadSignLoader(long logId, long tid, String fileName, long fileSize, String md5, String host, String bmd5) {
        apiPath = "/topic/get/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.logId = logId;
        this.tid = tid;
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
            // This request sends logId where the group version sends uid; both are plain longs
            // passed through unchanged.
            o.put("logId", logId);
            o.put("tid", tid);
            o.put("fn", fileName);
            // fileSize is a long, so sizes over 2 GiB still go out as exact JSON numbers.
            o.put("fs", fileSize);
            o.put("md5", md5);
            o.put("host", host);
            o.put("bmd5", bmd5);
            setParams(o.toString());
        } catch (JSONException e) {
            // If serialization fails, the stack trace is printed and no params are set.
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "TopicGetUploadSignLoader";
    }
}
