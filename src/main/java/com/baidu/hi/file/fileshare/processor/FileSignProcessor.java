/*
 * Ties FileSignLoader to FileSignResponse: FShareTask is parameterized with the loader, and
 * parseResponse turns each reply body into a FileSignResponse.
 */
package com.baidu.hi.file.fileshare.processor;

import com.baidu.hi.file.fileshare.loader.FileSignLoader;
import com.baidu.hi.file.fileshare.response.FileSignResponse;
import com.baidu.hi.file.fileshare.response.FShareResponse;
import com.baidu.hi.file.fileshare.task.FShareTask;

public class FileSignProcessor extends FShareTask<FileSignLoader> {
    public FileSignProcessor(FileSignLoader loader) {
        super(loader);
    }

    @Override
    protected FShareResponse parseResponse(String body) {
        // A null body still yields an object, with respCode UNKNOWN.
        return new FileSignResponse(body);
    }
}
