/*
 * Builds the POST body for /topic/get/upmulti with op "init", carrying uid, tid, file name, size
 * and md5 but no host or bmd5. TopicGetUploadPartSignLoader posts to the same path with op
 * "getsign", so op is what tells the two apart.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicGetInitMultiUploadLoader extends FShareLoader {
    private final long uid;
    private final long tid;
    private final String fileName;
    private final long fileSize;
    private final String md5;

    public TopicGetInitMultiUploadLoader(long uid, long tid, String fileName, long fileSize, String md5) {
        apiPath = "/topic/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.tid = tid;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("op", "init");
            o.put("uid", uid);
            o.put("tid", tid);
            o.put("fn", fileName);
            // Name and size use the short keys "fn" and "fs", as in the other upload bodies.
            o.put("fs", fileSize);
            o.put("md5", md5);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "TopicGetInitMultiUploadLoader";
    }
}
