/*
 * Builds the POST to /cloud/get/upload under the fshare base URL; the JSON body carries the file's
 * name (fn), size (fs), md5, bmd5 and the object-storage host from BosHostConfig.
 */
package com.baidu.hi.cloud.transfer.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the signature to store a file in the cloud drive.
 */
public class SignLoader extends FShareLoader {
    public SignLoader(FShareFile file) {
        apiPath = "/cloud/get/upload";
        baseUrl = Constant.FSHARE_BASE_URL;
        setMethodType(FShareMethodType.POST);
        try {
            // The host is read once, when the loader is built, so a later host change needs a new
            // loader; a JSONException leaves the params unset.
            setParams(new JSONObject().put("fn", file.fileName).put("fs", file.fileSize).put("md5", file.md5)
                    .put("bmd5", file.bmd5).put("host", BosHostConfig.getBosHost()).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLoaderName() {
        return "SignLoader";
    }
}
