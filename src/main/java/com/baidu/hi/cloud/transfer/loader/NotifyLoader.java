/*
 * Builds the POST that reports a finished cloud-drive upload: path /cloud/set/upload under the
 * fshare base URL, with the JSON body {"fid": fid}.
 */
package com.baidu.hi.cloud.transfer.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the cloud drive that the file is stored.
 */
public class NotifyLoader extends FShareLoader {
    public NotifyLoader(String fid) {
        apiPath = "/cloud/set/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        setMethodType(FShareMethodType.POST);
        try {
            setParams(new JSONObject().put("fid", fid).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "NotifyLoader";
    }
}
