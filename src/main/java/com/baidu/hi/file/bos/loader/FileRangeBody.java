/*
 * Streams a byte range of a file as an octet-stream request body of exactly length bytes. The file
 * is reopened on every writeTo call, so a repeated write starts again at offset. Progress goes to
 * an optional listener after each chunk.
 */
package com.baidu.hi.file.bos.loader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * length bytes of a file from offset, as a request body that reports how much it has written.
 */
class FileRangeBody extends RequestBody {
    private final File file;
    private final long offset;
    private final long length;
    private final BosProgressListener listener;

    FileRangeBody(File file, long offset, long length, BosProgressListener listener) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        // A fixed length lets OkHttp send a Content-Length header instead of chunked encoding.
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            long done = 0;
            while (done < length) {
                // Reads at most 8192 bytes and never past the range; for length 20000 the chunks
                // are 8192, 8192 and 3616.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                if (n == -1) {
                    throw new IOException("file shorter than range");
                }
                sink.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    // Counts run within the range, not the whole file.
                    listener.onProgress(done, length);
                }
            }
        }
    }
}
