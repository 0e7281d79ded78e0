package com.baidu.turbonet.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the HTTP library's (turbonet) FixedMultiPartBodyProvider: a multipart/form-data
 * body with a given boundary, built in memory part by part and closed by finish().
 */
public class FixedMultiPartBodyProvider extends UploadDataProvider {
    private final String boundary;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private UploadDataProviders.ByteArrayProvider provider;

    public FixedMultiPartBodyProvider(String boundary) {
        this.boundary = boundary;
    }

    public FixedMultiPartBodyProvider addPart(MultiPartHeaders headers, byte[] data) {
        byte[] part = MultiPartHeaders.part(boundary, headers, data);
        body.write(part, 0, part.length);
        return this;
    }

    public FixedMultiPartBodyProvider finish() {
        byte[] closing = MultiPartHeaders.closing(boundary);
        body.write(closing, 0, closing.length);
        provider = new UploadDataProviders.ByteArrayProvider(body.toByteArray());
        return this;
    }

    @Override
    public long getLength() throws IOException {
        return finished().getLength();
    }

    @Override
    public void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException {
        finished().read(uploadDataSink, byteBuffer);
    }

    @Override
    public void rewind(UploadDataSink uploadDataSink) throws IOException {
        finished().rewind(uploadDataSink);
    }

    @Override
    String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    private UploadDataProviders.ByteArrayProvider finished() throws IOException {
        if (provider == null) {
            throw new IOException("multipart body not finished");
        }
        return provider;
    }
}
