/*
 * Holds the single audio stream the offline recognizer reads. The engine obtains it through the
 * static createAudioInputStream, which returns whatever is currently in the static field. The
 * singleton instance exists only for closeStream.
 */
package com.baidu.duer.offlineasr.stream;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.InputStream;

/**
 * Holds the audio input stream handed to the offline recognizer.
 */

public class InputStreamHelper {

    private static final String TAG = "InputStreamHelper";
    /**
     * Callers must assign this before recognition starts, or the engine receives null.
     */
    public static InputStream inputStream = null;

    private InputStreamHelper() {
    }

    private static class SingletonHolder {
        private static InputStreamHelper instance = new InputStreamHelper();
    }

    public static InputStreamHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void closeStream() {
        LogUtil.dcf(TAG, "ASROffline-closeStream ok.");
        CommonUtil.closeQuietly(inputStream);
        // Clearing the field means a later createAudioInputStream returns null rather than the
        // closed stream.
        inputStream = null;
    }

    public static InputStream createAudioInputStream() {
        LogUtil.dcf(TAG, "ASROffline-createAudioInputStream() ok .");
        return inputStream;
    }
}
