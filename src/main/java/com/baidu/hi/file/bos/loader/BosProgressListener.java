/*
 * Receives running byte counts while a request body is written; FileRangeBody calls it after every
 * chunk.
 */
package com.baidu.hi.file.bos.loader;

public interface BosProgressListener {
    void onProgress(long bytesWritten, long totalSize);
}
