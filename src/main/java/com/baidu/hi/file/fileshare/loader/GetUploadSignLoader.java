/*
 * Requests from /user/get/upload under Constant.FSHARE_BASE_URL with the file's folder, name, size
 * and both hashes plus host and target. The JSON body is built once in the constructor from final
 * fields, so the loader can be loaded right away.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUploadSignLoader extends FShareLoader {
    private final long parentDirId;
    private final String fileName;
    private final long fileSize;
    private final String md5;
    private final String bmd5;
    private final String host;
    private final long targetId;
    private final int targetType;

    public GetUploadSignLoader(long parentDirId, String fileName, long fileSize, String md5, String bmd5, String host, long targetId, int targetType) {
        apiPath = "/user/get/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.parentDirId = parentDirId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        this.bmd5 = bmd5;
        this.host = host;
        this.targetId = targetId;
        this.targetType = targetType;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    /**
     * parentDirId is sent as dir, fileName as fn and fileSize as fs. A 2048-byte a.txt in folder 7
     * therefore carries "dir":7,"fn":"a.txt","fs":2048. Null text values are dropped from the body
     * by JSONObject.put.
     */
    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("dir", parentDirId);
            o.put("fn", fileName);
            o.put("fs", fileSize);
            o.put("md5", md5);
            o.put("bmd5", bmd5);
            o.put("host", host);
            o.put("target", targetId);
            o.put("targetType", targetType);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GetUploadSignLoader";
    }
}
