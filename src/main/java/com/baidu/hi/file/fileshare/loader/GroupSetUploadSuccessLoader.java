/*
 * Builds the three-key POST body {uid, gid, fid} for /group/set/upload. It is serialized once in
 * the constructor, after the fields are set, and passed to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupSetUploadSuccessLoader extends FShareLoader {
    private final long uid;
    private final long gid;
    private final String fid;

    public GroupSetUploadSuccessLoader(long uid, long gid, String fid) {
        apiPath = "/group/set/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        this.uid = uid;
        this.gid = gid;
        this.fid = fid;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("gid", gid);
            // A null fid is dropped from the object by org.json rather than sent as JSON null.
            o.put("fid", fid);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "GroupSetUploadSuccessLoader";
    }
}
