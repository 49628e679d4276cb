/*
 * Fetches a download signature for a cloud-drive file: the constructor builds a private loader
 * that posts fid and host to /cloud/get/download under the fshare base URL. parseResponse turns
 * the reply body into a CloudSignResponse carrying sign and url.
 */
package com.baidu.hi.cloud.transfer.task;

import com.baidu.hi.cloud.transfer.param.CloudSignParam;
import com.baidu.hi.cloud.transfer.response.CloudSignResponse;
import com.baidu.hi.common.Constant;
import com.baidu.hi.file.bos.BosHostConfig;
import com.baidu.hi.file.fileshare.loader.FShareLoader;
import com.baidu.hi.file.fileshare.loader.FShareMethodType;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the signature to fetch a cloud-drive file.
 */
public class CloudSignTask extends FShareTask<FShareLoader> {
    public CloudSignTask(CloudSignParam param) {
        super(new SignDownloadLoader(param.fid));
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new CloudSignResponse(body);
    }

    private static class SignDownloadLoader extends FShareLoader {
        SignDownloadLoader(String fid) {
            apiPath = "/cloud/get/download";
            baseUrl = Constant.FSHARE_BASE_URL;
            setMethodType(FShareMethodType.POST);
            try {
                // The host comes from BosHostConfig at construction, the same source SignLoader
                // uses for uploads; a JSONException is only printed and leaves the params unset.
                setParams(new JSONObject().put("fid", fid).put("host", BosHostConfig.getBosHost()).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getLoaderName() {
            return "CloudSignDownloadLoader";
        }
    }
}
