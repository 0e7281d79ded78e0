package com.baidu.turbonet.net;

import java.nio.ByteBuffer;

/**
 * Stand-in for the HTTP library's (turbonet) UploadDataProviders: upload bodies from memory.
 */
public final class UploadDataProviders {
    private UploadDataProviders() {
    }

    public static UploadDataProvider create(byte[] data) {
        return new ByteArrayProvider(data);
    }

    static class ByteArrayProvider extends UploadDataProvider {
        private final byte[] data;
        private int offset;

        ByteArrayProvider(byte[] data) {
            this.data = data;
        }

        @Override
        public long getLength() {
            return data.length;
        }

        @Override
        public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) {
            int count = Math.min(byteBuffer.remaining(), data.length - offset);
            byteBuffer.put(data, offset, count);
            offset += count;
            uploadDataSink.onReadSucceeded(false);
        }

        @Override
        public void rewind(UploadDataSink uploadDataSink) {
            offset = 0;
            uploadDataSink.onRewindSucceeded();
        }
    }
}
