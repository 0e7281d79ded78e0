/*
 * Passes byte chunks from a writer to a reader through one unbounded blocking deque, in FIFO
 * order. The output view appends each chunk at the tail, and the input view takes chunks from the
 * head. Two volatile flags record which side has closed. reset clears both flags and the buffered
 * chunks so the same instance can carry a new stream.
 */
package com.baidu.duer.dcs.util.http;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DataQueue {
    private volatile boolean isReadingClose;
    private volatile boolean isWritingClose;

    private IInputQueue mInputQueue;
    private InputStream inputStream;
    private IOutputQueue mOutputQueue;

    private LinkedBlockingDeque<byte[]> dataCacheQueue = new LinkedBlockingDeque<>();

    /**
     * 获取读取队列
     *
     * @return 返回的队列用来读取写入队列的字节
     */

    public IInputQueue getInputQueue() {
        if (mInputQueue == null) {
            mInputQueue = new IInputQueue() {
                @Override
                public byte[] read() {
                    try {
                        // Waits at most 10 ms, so null means only that nothing arrived yet;
                        // readers should loop until isCompleted.
                        return dataCacheQueue.pollFirst(10, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Re-sets the interrupt flag so the caller can still see it, then falls
                        // through to return null.
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }

                @Override
                public boolean isCompleted() {
                    // A closed writer still lets buffered chunks drain; a closed reader finishes
                    // at once.
                    return (isWritingClose && dataCacheQueue.isEmpty()) || isReadingClose;
                }

                @Override
                public void close() {
                    isReadingClose = true;
                    // Dropping buffered chunks frees memory the reader will no longer consume.
                    dataCacheQueue.clear();
                }
            };
        }
        return mInputQueue;
    }

    /**
     * 获取写入队列
     *
     * @return 用来写入字节，由 getInputQueue 返回的队列读取
     */

    public IOutputQueue getOutputQueue() {
        if (mOutputQueue == null) {
            mOutputQueue = new IOutputQueue() {
                @Override
                public void write(byte[] data) {
                    dataCacheQueue.add(data);
                }

                @Override
                public void close() {
                    isWritingClose = true;
                }
            };
        }
        return mOutputQueue;
    }

    /**
     * 重置队列
     */

    public void reset() {
        isReadingClose = false;
        isWritingClose = false;
        // Clearing the deque stops chunks left from the previous stream from reaching the next
        // reader.
        dataCacheQueue.clear();
    }

}
