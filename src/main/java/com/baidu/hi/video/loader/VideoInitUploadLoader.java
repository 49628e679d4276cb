/*
 * Builds the POST body that opens a multipart upload: op "init" on /user/get/upmulti with the file
 * name, size, md5, bmd5 and host. op and category are set in the constructor rather than taken
 * from the caller, so every instance sends op "init" and category 1.
 */
package com.baidu.hi.video.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInitUploadLoader extends FShareLoader {
    private final String op;
    private final String fn;
    private final long fs;
    private final int category;
    private final String md5;
    private final String bmd5;
    private final String host;

    public VideoInitUploadLoader(final String fn, final long fs, final String md5, final String bmd5, final String host) {
        apiPath = "/user/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;

        op = "init";
        this.fn = fn;
        this.fs = fs;
        category = 1;
        this.md5 = md5;
        this.bmd5 = bmd5;
        this.host = host;

        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    public boolean buildParams() {
        // bRet turns true only after setParams runs. A JSONException at any put therefore returns
        // false, and this call sets no params.
        boolean bRet = false;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("op", op);
            jObj.put("fn", fn);
            jObj.put("fs", fs);
            jObj.put("category", category);
            jObj.put("md5", md5);
            jObj.put("bmd5", bmd5);
            jObj.put("host", host);

            setParams(jObj.toString());
            bRet = true;
        } catch (JSONException e) {
            e.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    @Override
    public String getLoaderName() {
        return "VideoInitUploadLoader";
    }
}
