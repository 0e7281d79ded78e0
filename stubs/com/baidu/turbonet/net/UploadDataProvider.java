package com.baidu.turbonet.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the HTTP library's (turbonet) UploadDataProvider: gives a request body chunk by
 * chunk. getLength() of -1 sends the body chunked, until a read reports its final chunk.
 */
public abstract class UploadDataProvider {
    public abstract long getLength() throws IOException;

    public abstract void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException;

    public abstract void rewind(UploadDataSink uploadDataSink) throws IOException;

    /**
     * Content-Type the body brings itself, used when the request sets none.
     */
    String contentType() {
        return null;
    }
}
