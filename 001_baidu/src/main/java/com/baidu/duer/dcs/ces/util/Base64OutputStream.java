package com.baidu.duer.dcs.ces.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A Base64OutputStream wraps an existing OutputStream, and transparently
 * base-64 encodes (or decodes) the data as it is being written.
 *
 */
public class Base64OutputStream extends FilterOutputStream {
    /**
     * Single-byte writes collect in a 1024-byte buffer; array writes go to the coder after that
     * buffer is drained, so byte order is kept.
     */
    private final int flags;
    private final Base642.Coder coder;
    private byte[] buffer = null;
    private int bufferLength = 0;

    private static byte[] EMPTY = new byte[0];

    /**
     * Performs Base64 encoding on the data written to the stream,
     * writing the encoded data to another OutputStream.
     *
     * @param out the OutputStream to write the encoded data to
     * @param flags bit flags for controlling the encoder
     */
    public Base64OutputStream(OutputStream out, int flags) {
        this(out, flags, true);
    }

    /**
     * Performs Base64 encoding or decoding on the data written to the
     * stream, writing the encoded/decoded data to another OutputStream.
     *
     * @param out the OutputStream to write the encoded data to
     * @param flags bit flags for controlling the coder
     * @param encode {@code true} to encode, {@code false} to decode
     */
    public Base64OutputStream(OutputStream out, int flags, boolean encode) {
        super(out);
        this.flags = flags;
        if (encode) {
            coder = new Base642.Encoder(flags, null);
        } else {
            coder = new Base642.Decoder(flags, null);
        }
    }

    public void write(int b) throws IOException {
        if (buffer == null) {
            // Allocated lazily, so only callers of write(int) pay for it.
            buffer = new byte[1024];
        }
        // A full buffer goes through the coder before the next byte is stored, which keeps
        // bufferLength at most 1024.
        if (bufferLength >= buffer.length) {
            processBytes(buffer, 0, bufferLength, false);
            bufferLength = 0;
        }
        buffer[bufferLength++] = (byte) b;
    }

    /**
     * Writes the byte array to the output stream after performing
     * Base64 encoding or decoding.
     *
     * @param b buffer containing the bytes to write
     * @param off offset in the buffer of the first byte to write
     * @param len number of bytes to write
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // A zero or negative length is ignored and leaves the buffer untouched.
        if (len <= 0) {
            return;
        }
        // flush the internal buffer first
        flushBuffer();
        // Bytes held from earlier write(int) calls have already gone to the coder, so the output
        // order matches the write order.
        processBytes(b, off, len, false);
    }

    /**
     * Flush any buffered data from calls to write(int), then clear the buffer.
     */
    private void flushBuffer() throws IOException {
        if (bufferLength > 0) {
            processBytes(buffer, 0, bufferLength, false);
            bufferLength = 0;
        }
    }

    /**
     * Flushes and finishes the Base64 coder, then closes the underlying
     * stream, or only flushes it when the 0x10 flag is set.
     */
    @Override
    public void close() throws IOException {
        // The wrapped stream is closed or flushed even when finishing the coder fails; the first
        // exception is rethrown afterwards.
        IOException thrown = null;
        try {
            // Buffered bytes must reach the coder before the finishing call, or they would be left
            // out of the final output.
            flushBuffer();
            // finish encoding/decoding
            processBytes(EMPTY, 0, 0, true);
        } catch(IOException ex) {
            thrown = ex;
        }
        try {
            // 0x10: keep the underlying stream open
            if ((flags & 0x10) == 0) {
                out.close();
            } else {
                out.flush(); // just in case
            }
        } catch(IOException ex) {
            // if we have an exception already, swallow the new one because the
            // exception that started it all is the one that needs to be thrown
            if(thrown == null) {
                thrown = ex;
            }
        }
        if(thrown != null) {
            throw thrown;
        }
    }

    private void processBytes(byte[] input, int offset, int len, boolean finish) throws IOException {
        // The output array grows to at least maxOutputSize(len) and is reused while large enough;
        // it never shrinks.
        coder.output = ensureCapacity(coder.output, coder.maxOutputSize(len));
        if (!coder.process(input, offset, len, finish)) {
            throw new IOException("bad base-64");
        }
        // Only the first outputLength bytes are from this call; the rest may hold data from an
        // earlier one.
        out.write(coder.output, 0, coder.outputLength);
    }

    private byte[] ensureCapacity(byte[] b, int len) {
        if (b == null || b.length < len) {
            return new byte[len];
        }
        return b;
    }
}
