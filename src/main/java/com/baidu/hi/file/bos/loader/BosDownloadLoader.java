/*
 * Downloads one chunk of a stored object: buildRequest asks for size bytes from start with a Range
 * header, and readResponse writes the body into the local file at that same offset, reporting
 * bytes written so far against size. Because each loader writes only its own byte range, several
 * loaders can fill one file chunk by chunk.
 */
package com.baidu.hi.file.bos.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches size bytes from start of the stored object (a Range request) into the local file at the
 * same position.
 */
public class BosDownloadLoader extends BosLoader {
    private final String filePath;
    private final long start;
    private final long size;

    public BosDownloadLoader(String filePath, String url, long start, long size, String sign) {
        super(url, sign);
        this.filePath = filePath;
        this.start = start;
        this.size = size;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, BosProgressListener listener) {
        // The Range end is inclusive, hence the minus one: start 1000 and size 500 give
        // "bytes=1000-1499".
        return builder.header("Range", "bytes=" + start + "-" + (start + size - 1)).get().build();
    }

    @Override
    protected void readResponse(Response response, BosProgressListener listener) throws IOException {
        File file = new File(filePath);
        File dir = file.getParentFile();
        // Creates missing parent folders so opening the file below does not fail.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = response.body().byteStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Mode "rw" keeps bytes already in the file, and the seek places this chunk at its own
            // offset without touching the others.
            out.seek(start);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    // done counts only this chunk's bytes, so progress runs from 0 up to size.
                    listener.onProgress(done, size);
                }
            }
        } finally {
            response.close();
        }
    }
}
