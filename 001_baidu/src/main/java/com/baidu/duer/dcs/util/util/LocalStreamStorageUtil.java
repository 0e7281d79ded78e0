/*
 * Optionally dumps raw bytes to <pcm dir>/<streamType>.pcm. begin closes any earlier dump, checks
 * PropUtil.getAudioProp and, if it is true, opens a fresh file; writeData appends bytes only while
 * open, and close ends the file.
 */
package com.baidu.duer.dcs.util.util;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @note 仅作日志辅助工具类, 不作为功能使用
 */
public class LocalStreamStorageUtil {
    private final String streamType;
    private volatile boolean isOpen;

    private DataOutputStream outputStream;

    public LocalStreamStorageUtil(String streamType) {
        this.streamType = streamType;
    }

    public void begin() {
        // Uses the previous isOpen value, before it is re-read below.
        close();
        this.isOpen = PropUtil.getAudioProp();
        if (!isOpen) {
            return;
        }

        String filePath = getPcmFilePath();
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
            // Without append mode the stream truncates, so each begin starts the file over.
            this.outputStream = new DataOutputStream(new FileOutputStream(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeData(byte[] data) {
        if (!isOpen) {
            return;
        }

        try {
            if (data != null && this.outputStream != null) {
                this.outputStream.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // When capture was off no stream was opened, so there is nothing to close.
        if (!isOpen) {
            return;
        }

        try {
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getPcmFilePath() {
        return FileUtil.getPcmDir() + "/" + this.streamType + ".pcm";
    }
}
