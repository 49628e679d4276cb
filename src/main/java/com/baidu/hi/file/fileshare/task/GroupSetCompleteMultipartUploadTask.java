package com.baidu.hi.file.fileshare.task;

import com.baidu.hi.file.fileshare.loader.GroupSetCompleteMultipartUploadLoader;
import com.baidu.hi.file.fileshare.response.GroupSetCompleteMultipartUploadResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;

/**
 * Runs a GroupSetCompleteMultipartUploadLoader request through FShareTask; the answer, or a null
 * body when there is none, becomes a GroupSetCompleteMultipartUploadResponse whose respCode
 * createResult then sets.
 */
public class GroupSetCompleteMultipartUploadTask extends FShareTask<GroupSetCompleteMultipartUploadLoader> {
    public GroupSetCompleteMultipartUploadTask(GroupSetCompleteMultipartUploadLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        return new GroupSetCompleteMultipartUploadResponse(body);
    }
}
