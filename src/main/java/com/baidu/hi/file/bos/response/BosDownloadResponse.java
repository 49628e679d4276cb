/*
 * Download result: only the response code mapped by BosCancelable.run().
 */
package com.baidu.hi.file.bos.response;

import com.baidu.hi.file.bos.BosRespCode;

public class BosDownloadResponse {
    public BosRespCode respCode;

    @Override
    public String toString() {
        return "BosDownloadResponse{respCode=" + respCode + "}";
    }
}
