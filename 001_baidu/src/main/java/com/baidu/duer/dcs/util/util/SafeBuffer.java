/*
 * In-memory pipe between a producer and a consumer: bytes written to outputStream() come out of
 * inputStream(), held in a PipedInputStream of bufferSize bytes. The input side is a
 * WrapPipedInputStream that calls the registered IBufferListener once and then drops it when a
 * read returns -1, which happens after the output is closed and every buffered byte is consumed.
 * When saveFile is set, each chunk read through the array reads is also copied to a file by
 * SavePcmDataUtil. The writer must call closeOutputStream for the reader to see end of stream, and
 * closeInputStream releases the reading side.
 */
package com.baidu.duer.dcs.util.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * 一个安全的缓存区
 * <p>
 * 使用{@link PipedInputStream}和{@link PipedOutputStream}实现缓存<p>
 * 使用方式：<blockquote><pre>
 * SafeBuffer buffer = new SafeBuffer();
 * buffer.setBufferListener(new SafeBuffer.IBufferListener() {
 *            public void onReadFinished() {
 *                buffer = null;
 *            }
 *        });
 * InputStream in = buffer.inputStream();
 * OutputStream out = buffer.outputStream();
 * out.write(bytes1);
 * out.write(bytes2);
 * out.write(bytes3);
 * buffer.closeOutputStream();
 * buffer.closeInputStream();
 * </pre></blockquote>
 * 注意：每次使用记得调用{@link #closeOutputStream()}和{@link #closeInputStream()},
 * 以及{@link #setBufferListener(IBufferListener)}, listener中的{@link IBufferListener#onReadFinished()}时置buffer为null
 */
public class SafeBuffer {
    public static final String TAG = "SafeBuffer";
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    /**
     * Size of the pipe's internal buffer. Once that many unread bytes are queued, writes block
     * until the reader catches up, so the writer and the reader normally run on different threads.
     */
    private int bufferSize = 0;

    public interface IBufferListener {
        /**
         * 读取完毕时回调，通知使用方buffer已经无效，可以使用或者回收但是buffer的其他资源
         */
        void onReadFinished();
    }

    private PipedOutputStream outputStream;
    private PipedInputStream inputStream;
    private IBufferListener bufferListener;

    /**
     * Read only in initBuffer; when true, each initBuffer call opens request.pcm through
     * SavePcmDataUtil.
     */
    private boolean saveFile = false;
    private SavePcmDataUtil savePcmDataUtil;

    private final class WrapPipedInputStream extends PipedInputStream {
        public WrapPipedInputStream() {
            super();
        }

        public WrapPipedInputStream(int size) {
            super(size);
        }

        @Override
        public synchronized int read() throws IOException {
            // Single-byte reads are not copied to savePcmDataUtil; only end of stream is reported.
            int val = super.read();
            if (-1 == val) {
                fireOnReadFinished();
            }
            return val;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            int val = super.read(b, off, len);
            // val is the count actually read and can be less than len, so only b[off, off + val)
            // is copied. On -1 the copy file is closed.
            if (savePcmDataUtil != null) {
                if (val != -1) {
                    savePcmDataUtil.write(b, off, val);
                } else {
                    savePcmDataUtil.close();
                }
            }
            if (-1 == val) {
                fireOnReadFinished();
            }
            return val;
        }

        @Override
        public int read(byte[] b) throws IOException {
            // 缓冲区已释放（流已关闭）时直接视为读取结束
            if (this.buffer == null) {
                return -1;
            }
            int val = super.read(b);
            if (savePcmDataUtil != null) {
                if (val != -1) {
                    savePcmDataUtil.write(b, 0, val);
                } else {
                    savePcmDataUtil.close();
                }
            }
            // fireOnReadFinished clears the listener after calling it, so repeated -1 results
            // notify at most once per setBufferListener.
            if (-1 == val) {
                fireOnReadFinished();
            }
            return val;
        }

        @Override
        public void close() throws IOException {
            // Closing the reading side also closes the copy file. PipedInputStream.close drops its
            // buffer, and read(byte[]) then treats that as the end of data.
            super.close();
            if (savePcmDataUtil != null) {
                savePcmDataUtil.close();
            }
        }

    }

    public SafeBuffer() {
        this(DEFAULT_BUFFER_SIZE);
    }

    public SafeBuffer(int bufferSize) {
        initBuffer(bufferSize);
    }

    /**
     * Public so a buffer can be set up again: each call builds a fresh connected pipe and replaces
     * both fields, so later calls to inputStream() and outputStream() return the new pair. A
     * non-positive bufferSize makes the PipedInputStream constructor throw
     * IllegalArgumentException.
     */
    public void initBuffer(int bufferSize){
        if (saveFile) {
            savePcmDataUtil = new SavePcmDataUtil(true, "request.pcm");
        }
        this.bufferSize = bufferSize;
        inputStream = new WrapPipedInputStream(bufferSize);
        outputStream = new PipedOutputStream();
        try {
            // Both ends were just created, so connect does not meet an already connected pipe; any
            // IOException is only printed.
            outputStream.connect(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * 获取输入流
     *
     * @return
     */
    public InputStream inputStream() {
        return inputStream;
    }

    /**
     * 获取输出流
     *
     * @return
     */
    public OutputStream outputStream() {
        return outputStream;
    }

    /**
     * 关闭输出流
     */
    public void closeOutputStream() {
        try {
            // Closing the write end lets the reader get -1 after draining the remaining bytes, and
            // that -1 fires the listener.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭输入流
     */
    public void closeInputStream() {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier listener. Because the listener is cleared after firing, it must be set
     * again to be notified after a later end of stream.
     */
    public void setBufferListener(IBufferListener bufferListener) {
        this.bufferListener = bufferListener;
    }

    private void fireOnReadFinished() {
        if (bufferListener != null) {
            bufferListener.onReadFinished();
            bufferListener = null;
        }
    }

}
