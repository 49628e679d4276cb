/*
 * Turns one FShareFile into the POST body for /user/set/share. It reads the file's target, id,
 * name and size once in the constructor and hands the JSON string to setParams.
 */
package com.baidu.hi.file.fileshare.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares an uploaded file with its target for 90 days; group (2) and topic (6) targets are
 * category 3, the rest 1.
 */
public class ShareFileLoader extends FShareLoader {
    private final FShareFile file;

    public ShareFileLoader(FShareFile file) {
        apiPath = "/user/set/share";
        baseUrl = Constant.FSHARE_BASE_URL;
        // A null file makes buildParams throw NullPointerException, which the JSONException catch
        // does not handle.
        this.file = file;
        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    private void buildParams() {
        try {
            JSONObject o = new JSONObject();
            o.put("receiver", file.targetId);
            o.put("category", file.targetType == 2 || file.targetType == 6 ? 3 : 1);
            o.put("fid", file.fileId);
            o.put("fname", file.fileName);
            o.put("fsz", file.fileSize);
            // 7776000 is 90 × 86400, the number of seconds in 90 days; the L suffix keeps it a
            // long.
            o.put("expire", 7776000L);
            setParams(o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "ShareFileLoader";
    }
}
