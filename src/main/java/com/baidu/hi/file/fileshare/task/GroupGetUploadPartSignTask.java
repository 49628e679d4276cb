package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GroupGetUploadPartSignLoader;
import com.baidu.hi.file.fileshare.response.GroupGetUploadPartSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a GroupGetUploadPartSignLoader request through FShareTask; the answer, or a null body on
 * timeout or error, is read as GroupGetUploadPartSignResponse.
 */
public class GroupGetUploadPartSignTask extends FShareTask<GroupGetUploadPartSignLoader> {
    public GroupGetUploadPartSignTask(GroupGetUploadPartSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GroupGetUploadPartSignResponse(body);
    }
}
