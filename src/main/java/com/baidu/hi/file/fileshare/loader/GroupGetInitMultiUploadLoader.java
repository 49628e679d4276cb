/*
 * Posts to /group/get/upmulti under Constant.FSHARE_BASE_URL with the request id, group, file
 * name, size and md5. The JSON body is built once in the constructor from final fields.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupGetInitMultiUploadLoader extends FShareLoader {
    private final long requestId;
    private final long gid;
    private final String fileName;
    private final long fileSize;
    private final String md5;

    public GroupGetInitMultiUploadLoader(long requestId, long gid, String fileName, long fileSize, String md5) {
        apiPath = "/group/get/upmulti";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.requestId = requestId;
        this.gid = gid;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.md5 = md5;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            // op is fixed to init for every instance of this loader. fileName is sent as fn and
            // fileSize as fs, so a 2048-byte a.txt carries "fn":"a.txt","fs":2048.
            o.put("op", "init");
            o.put("requestId", requestId);
            o.put("gid", gid);
            o.put("fn", fileName);
            o.put("fs", fileSize);
            o.put("md5", md5);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GroupGetInitMultiUploadLoader";
    }
}
