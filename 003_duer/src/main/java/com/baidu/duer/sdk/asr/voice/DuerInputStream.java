/*
 * Turns queued byte chunks into a blocking InputStream. addBytes pushes whole arrays into a
 * FifoBuffer, and read(byte[],int,int) polls that queue until a chunk arrives or close is called.
 * A chunk bigger than the request is split, and its tail waits in leftover for the next read.
 * After close the queue is emptied and every read returns -1.
 */
package com.baidu.duer.sdk.asr.voice;

import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 基于FifoBuffer的输入流 实现了输入流的一些回调方法，比如：read(),available()
 */
class DuerInputStream extends InputStream {
    static final String TAG = "DuerInputStream";
    private int index = 0;
    private boolean isClose = false;
    private FifoBuffer fifoBuffer = null;
    /**
     * Unread tail of a split chunk, returned before any newer chunk so byte order is kept.
     */
    private byte[] leftover = null;

    private static int file_index = 0;

    public void addBytes(byte[] addData) {
        fifoBuffer.addBytes(addData);
    }


    public DuerInputStream() {
        fifoBuffer = new FifoBuffer();
        index = 0;
    }

    @Override
    public int available() throws IOException {
        LogUtil.ic(TAG, "DuerInputStream-available");
        // Counts queued chunks at 640 bytes each, so neither the leftover tail nor the real chunk
        // sizes are reflected.
        return fifoBuffer.available();
    }

    @Override
    public void mark(int readlimit) {
        LogUtil.ic(TAG, "DuerInputStream-mark:" + readlimit);
    }

    @Override
    public boolean markSupported() {
        LogUtil.ic(TAG, "DuerInputStream-markSupported");
        return false;
    }

    @Override
    public synchronized void close() throws IOException {
        LogUtil.ic(TAG, "DuerInputStream-close");
        isClose = true;
        fifoBuffer.clearBuffer();
    }

    @Override
    public synchronized void reset() {
        LogUtil.ic(TAG, "DuerInputStream-reset");
    }

    @Override
    public long skip(long byteCount) {
        LogUtil.ic(TAG, "DuerInputStream-skip:" + byteCount);
        // Reports zero and discards nothing, in the same way that mark and reset only log.
        return 0;
    }


    @Override
    public int read() throws IOException {
        // Single-byte reads are rejected, so callers must use the array form.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // With byteCount 0 the loop never runs, and 0 is returned without blocking.
        int haveReadBytes = 0;

        // 阻塞等待，直到缓存中有一块数据或流被关闭
        while (haveReadBytes < byteCount) {
            // The flag is checked on every pass, so a close from another thread ends a read that
            // is waiting on an empty queue.
            if (isClose) {
                LogUtil.ic(TAG, "DuerInputStream close return:-1");
                return -1;
            }
            // Each pass takes at most one chunk, or the part of it that fits. The loop ends after the first one.
            byte[] chunk = leftover != null ? leftover : fifoBuffer.getByts();
            leftover = null;

            if (chunk == null) {
                try {
                    // Sleeping 1 ms keeps the empty-queue wait from spinning hard; an interrupt is
                    // printed and polling goes on.
                    Thread.sleep(1);

                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                continue;
            }
            // Example: a 640-byte chunk with byteCount 500 copies 500 bytes at byteOffset and
            // keeps the last 140 in leftover.
            int copyLen = Math.min(chunk.length, byteCount);
            System.arraycopy(chunk, 0, buffer, byteOffset, copyLen);
            if (copyLen < chunk.length) {
                leftover = Arrays.copyOfRange(chunk, copyLen, chunk.length);
            }
            haveReadBytes = copyLen;

            break;
        }
        LogUtil.ic(TAG, "asr sdk read:" + System.currentTimeMillis() + "; index=" + (index++));

        // Returns the number of bytes copied from one chunk, which may be less than byteCount.
        return haveReadBytes;
    }
}
