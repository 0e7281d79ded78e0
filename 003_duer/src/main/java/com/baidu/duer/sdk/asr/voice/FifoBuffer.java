/*
 * Queues byte arrays in arrival order and hands each one back whole. Every method synchronizes on
 * the instance, so a producer thread and a consumer thread can share it.
 */
package com.baidu.duer.sdk.asr.voice;

import java.util.ArrayList;

/**
 * 简易的先进先出缓存器
 */
public class FifoBuffer {
    /**
     * Assumed chunk size, used only by available().
     */
    private static final int byteLength = 640;
    ArrayList<byte[]> bufferArray = null;

    public FifoBuffer() {
        bufferArray = new ArrayList<>();
    }

    public synchronized void addBytes(byte[] addData) {
        // Null and empty arrays are dropped, so the queued arrays are never empty.
        if (addData != null && addData.length > 0) {
            bufferArray.add(addData);
        }
    }

    public synchronized byte[] getByts() {
        if (bufferArray.size() > 0) {
            return bufferArray.remove(0);
        }

        return null;
    }

    /**
     * 返回缓存器中的数据块数
     */
    public synchronized int getBufferSize() {
        return bufferArray.size();
    }

    /**
     * 返回缓存器中可读字节数的估计值（按每块640字节计算）
     */
    public synchronized int available() {
        if (bufferArray.size() > 0) {
            // Example: three queued chunks report 1920 whatever their real lengths are.
            return bufferArray.size() * byteLength;
        }

        return 0;
    }

    /**
     * 清空缓存器
     */
    public synchronized void clearBuffer() {
        bufferArray.clear();
    }
}
