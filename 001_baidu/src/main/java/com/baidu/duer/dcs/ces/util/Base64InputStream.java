package com.baidu.duer.dcs.ces.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that base-64 decodes (or encodes) the data it reads from
 * another stream.
 *
 */
public class Base64InputStream extends FilterInputStream {
    /**
     * Reads raw bytes from the wrapped stream in 2048-byte chunks, runs them through the coder and
     * serves coder.output; pos up to limit is the part not yet returned.
     */
    private final Base642.Coder coder;
    private boolean endOfInput = false;
    private static byte[] EMPTY = new byte[0];
    private byte[] buffer = new byte[2048];
    private int pos;
    private int limit;

    public Base64InputStream(InputStream in, int flags) {
        this(in, flags, false);
    }

    public Base64InputStream(InputStream in, int flags, boolean encode) {
        super(in);
        if(encode) {
            coder = new Base642.Encoder(flags, null);
        } else {
            coder = new Base642.Decoder(flags, null);
        }
        // Sized once for the largest output a full buffer can yield, so process never has to grow
        // it.
        coder.output = new byte[coder.maxOutputSize(buffer.length)];
        pos = 0;
        limit = 0;
    }

    public boolean markSupported() {
        return false;
    }

    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        in.close();
        buffer = null;
    }

    /**
     * Counts only bytes already decoded; it never reads ahead.
     */
    public int available() {
        return limit - pos;
    }

    public long skip(long byteCount) throws IOException {
        if (pos >= limit) {
            fillBuffer();
        }
        if (pos >= limit) {
            return 0;
        }
        long bytesSkipped = Math.min(byteCount, limit-pos);
        pos += (int) bytesSkipped;
        return bytesSkipped;
    }

    public int read() throws IOException {
        if (pos >= limit) {
            fillBuffer();
        }
        if (pos >= limit) {
            return -1;
        } else {
            return coder.output[pos++] & 0xff;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= limit) {
            fillBuffer();
        }
        if (pos >= limit) {
            return -1;
        }
        int bytesRead = Math.min(len, limit-pos);
        System.arraycopy(coder.output, pos, b, off, bytesRead);
        pos += bytesRead;
        return bytesRead;
    }

    private void fillBuffer() throws IOException {
        // After end of input pos and limit stay as they are, so callers keep getting -1.
        do {
        if (endOfInput) {
            return;
        }
        int bytesRead = in.read(buffer);
        boolean success;
        if (bytesRead == -1) {
            /* End of the stream.  Handle the end of input for the coder. */
            endOfInput = true;
            // The finishing call lets the coder emit bytes it held back, such as the tail of the
            // last group.
            success = coder.process(EMPTY, 0, 0, true);
        } else {
            success = coder.process(buffer, 0, bytesRead, false);
        }
        if (!success) {
            throw new IOException("bad base-64");
        }
        limit = coder.outputLength;
        pos = 0;
        } while (limit == 0);
    }
}
