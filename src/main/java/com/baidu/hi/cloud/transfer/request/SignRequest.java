/*
 * Task pairing a SignLoader with FShareTask; parseResponse wraps a reply body in a SignResponse,
 * whose parse picks out fid, sign and url.
 */
package com.baidu.hi.cloud.transfer.request;

import com.baidu.hi.cloud.transfer.loader.SignLoader;
import com.baidu.hi.cloud.transfer.response.SignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;

public class SignRequest extends FShareTask<SignLoader> {
    public SignRequest(SignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new SignResponse(body);
    }
}
