/*
 * Ties GroupGetDownloadSignLoader to GroupGetDownloadSignResponse; parseResponse wraps each reply
 * body in the matching response type.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.loader.GroupGetDownloadSignLoader;
import com.baidu.hi.file.fileshare.response.GroupGetDownloadSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;

public class GroupGetDownloadSignProcessor extends FShareTask<GroupGetDownloadSignLoader> {
    public GroupGetDownloadSignProcessor(GroupGetDownloadSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        // Invalid JSON does not throw here: the response sets respCode ERROR and leaves sign and
        // url null.
        return new GroupGetDownloadSignResponse(body);
    }
}
