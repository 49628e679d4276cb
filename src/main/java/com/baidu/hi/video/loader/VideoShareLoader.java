/*
 * Builds the POST body for /user/set/share from one FShareFile: receiver id, file id, file name,
 * size, a category and an expiry. The constructor copies these values out of fShareFile, so
 * reassigning that object's fields later does not change the request. fShareFile must be non-null
 * because its fields are read directly.
 */
package com.baidu.hi.video.loader;

import com.baidu.hi.common.Constant;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoShareLoader extends FShareLoader {
    private final long receiverId;
    private final String fid;
    private final int category;
    private final String fileName;
    private final long fileSize;

    public VideoShareLoader(final FShareFile fShareFile) {
        apiPath = "/user/set/share";
        baseUrl = Constant.FSHARE_BASE_URL;

        this.receiverId = fShareFile.targetId;
        this.fid = fShareFile.fileId;
        // Target types 2 and 6 map to category 3 and every other type maps to category 1; for
        // example, targetType 1 gives category 1.
        if (fShareFile.targetType == 2 || fShareFile.targetType == 6) {
            category = 3;
        } else {
            category = 1;
        }
        this.fileName = fShareFile.fileName;
        this.fileSize = fShareFile.fileSize;

        setMethodType(FShareMethodType.POST);
        buildParams();
    }

    public boolean buildParams() {
        // bRet becomes true only once setParams has run, so any JSONException returns false.
        boolean bRet = false;
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("receiver", receiverId);
            jObj.put("category", category);
            jObj.put("fid", fid);
            jObj.put("fname", fileName);
            jObj.put("fsz", fileSize);
            jObj.put("expire", 7776000L); // 90 days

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
        return "VideoShareLoader";
    }
}
