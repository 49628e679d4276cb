package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GroupSetUploadSuccessLoader;
import com.baidu.hi.file.fileshare.response.GroupSetUploadSuccessResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a GroupSetUploadSuccessLoader request through FShareTask and turns the answer, or a null
 * body on timeout or error, into GroupSetUploadSuccessResponse.
 */
public class GroupSetUploadSuccessTask extends FShareTask<GroupSetUploadSuccessLoader> {
    public GroupSetUploadSuccessTask(GroupSetUploadSuccessLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GroupSetUploadSuccessResponse(body);
    }
}
