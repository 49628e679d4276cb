package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GroupGetInitMultiUploadLoader;
import com.baidu.hi.file.fileshare.response.GroupGetInitMultiUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a GroupGetInitMultiUploadLoader request through FShareTask; answers, and the null-body
 * response used on timeout or error, become GroupGetInitMultiUploadResponse.
 */
public class GroupGetInitMultiUploadTask extends FShareTask<GroupGetInitMultiUploadLoader> {
    public GroupGetInitMultiUploadTask(GroupGetInitMultiUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GroupGetInitMultiUploadResponse(body);
    }
}
