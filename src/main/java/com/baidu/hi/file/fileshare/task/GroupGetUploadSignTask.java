package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GroupGetUploadSignLoader;
import com.baidu.hi.file.fileshare.response.GroupGetUploadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a GroupGetUploadSignLoader request through FShareTask and reads its answer, or a null body
 * after timeout or error, as GroupGetUploadSignResponse.
 */
public class GroupGetUploadSignTask extends FShareTask<GroupGetUploadSignLoader> {
    public GroupGetUploadSignTask(GroupGetUploadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GroupGetUploadSignResponse(body);
    }
}
