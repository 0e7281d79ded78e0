/*
 * Feeds a fixed byte array to a Turbonet upload as the request body. It copies the array into the
 * buffers the library supplies and tracks progress in offset until rewind resets it to zero.
 */
package com.baidu.duer.dcs.basiclibs.turbonet;

import com.baidu.turbonet.net.UploadDataProvider;
import com.baidu.turbonet.net.UploadDataSink;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BodyProvider extends UploadDataProvider {

    private final byte[] content;
    private int offset;

    public BodyProvider(byte[] content) {
        this.content = content;
        this.offset = 0;
    }


    @Override
    public long getLength() throws IOException {
        return content.length;
    }

    @Override
    public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) {
        if (!byteBuffer.hasRemaining()) {
            throw new IllegalStateException("passed a buffer with no bytes remaining");
        }
        // Copies the smaller of the bytes left and the buffer space. A 10-byte body with 4-byte
        // buffers goes out as 4, 4 and 2, and only the last read reports completion. An empty body
        // reports completion on its first read.
        int bytesToRead = content.length - offset;
        if (byteBuffer.remaining() < bytesToRead) {
            bytesToRead = byteBuffer.remaining();
        }
        byteBuffer.put(content, offset, bytesToRead);
        offset += bytesToRead;
        uploadDataSink.onReadSucceeded(offset >= content.length);
    }

    @Override
    public void rewind(UploadDataSink uploadDataSink) {
        offset = 0;
        uploadDataSink.onRewindSucceeded();

    }
}
