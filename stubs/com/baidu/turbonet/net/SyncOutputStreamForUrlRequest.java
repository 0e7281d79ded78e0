package com.baidu.turbonet.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Stand-in for the HTTP library's (turbonet) SyncOutputStreamForUrlRequest: a multipart/form-data
 * body streamed (chunked) while the request runs. addPart() writes a part; close() ends the body.
 * Writes block while maxChunks chunks of chunkSize bytes wait to be sent.
 */
public class SyncOutputStreamForUrlRequest extends RequestBodyOutputStream {
    private static final byte[] END = new byte[0];

    private final int chunkSize;
    private final BlockingQueue<byte[]> chunks;
    private final String boundary = "turbonet-" + UUID.randomUUID();
    private volatile boolean closed;
    private volatile boolean aborted;

    /**
     * @param executor not needed here: the HTTP client's own thread takes the chunks
     */
    public SyncOutputStreamForUrlRequest(int maxChunks, int chunkSize, Executor executor) {
        this.chunkSize = chunkSize;
        this.chunks = new ArrayBlockingQueue<>(maxChunks);
    }

    public void attachToRequest(UrlRequest.Builder builder) {
        if (builder.getHeader("Content-Type") == null) {
            builder.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        builder.setStreamBody(this);
    }

    public void addPart(MultiPartHeaders headers, byte[] data) throws IOException {
        write(MultiPartHeaders.part(boundary, headers, data));
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        for (int pos = off; pos < off + len; pos += chunkSize) {
            byte[] chunk = new byte[Math.min(chunkSize, off + len - pos)];
            System.arraycopy(b, pos, chunk, 0, chunk.length);
            put(chunk);
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        write(MultiPartHeaders.closing(boundary));
        closed = true;
        put(END);
    }

    @Override
    void abort() {
        aborted = true;
        chunks.clear();
        chunks.offer(END);
    }

    private void put(byte[] chunk) throws IOException {
        try {
            while (!chunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) {
                if (aborted) {
                    throw new IOException("request ended");
                }
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (aborted) {
            throw new IOException("request ended");
        }
    }

    RequestBody requestBody(final MediaType contentType) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public boolean isOneShot() {
                return true;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    for (byte[] chunk = chunks.take(); chunk != END; chunk = chunks.take()) {
                        sink.write(chunk);
                        sink.flush();
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                if (aborted) {
                    throw new IOException("request ended");
                }
            }
        };
    }
}
