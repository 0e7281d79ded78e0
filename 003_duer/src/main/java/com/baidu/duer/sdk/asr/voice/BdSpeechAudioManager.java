/*
 * Keeps one shared audio source for speech recognition, chosen by an input mode: a stored byte
 * array, or a stream that is fed chunk by chunk. Callers set the mode first. In byte mode they
 * store audio with setAudioByte. In pipe mode, createAudioInputStream builds a fresh
 * DuerInputStream and later chunks are pushed into it with writeBytes. createAudioInputStream
 * reads the mode of the shared instance and returns a stream over the stored bytes, the new pushed
 * stream, or null when no mode is set.
 */
package com.baidu.duer.sdk.asr.voice;

import android.util.Log;

import com.baidu.duer.dcs.util.LogUtil;
import com.baidu.speech.MicrophoneInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Speech语音管理类
 */
public class BdSpeechAudioManager {
    static final String TAG = "AsrPcm";
    /**
     * Counts chunks pushed by writeBytes, only for logging; createAudioInputStream resets it to
     * zero in pipe mode.
     */
    private static int index = 0;
    public static final int INPUT_MODE_DEFAULT = -1;//默认模式，无数据源
    public static final int INPUT_MODE_BYTE = 0;//字节数组
    public static final int INPUT_MODE_PIPOUTSTREM = 1;//管道流
    /**
     * Stays INPUT_MODE_DEFAULT until setInputModeType receives 0 or 1, so createAudioInputStream
     * returns null by default.
     */
    private int curInputModeType = INPUT_MODE_DEFAULT;//当前数据源

    private static final Object mCreateLock = new Object();
    private static final Object mByteLock = new Object();
    private DuerInputStream duerInputStream = null;
    static BdSpeechAudioManager instance;

    /**
     * Lazily creates the shared instance under mCreateLock. The constructor is public, but the
     * static createAudioInputStream only consults this instance.
     */
    public static BdSpeechAudioManager getInstance() {
        synchronized (mCreateLock) {
            if (instance == null) {
                instance = new BdSpeechAudioManager();
            }
            return instance;
        }
    }

    public BdSpeechAudioManager() {
        // An empty array means byte mode before any setAudioByte yields an empty stream instead of
        // failing on null.
        audioBytesArray = new byte[0];
    }

    /**
     * 设置语音输入类型，只接受INPUT_MODE_BYTE和INPUT_MODE_PIPOUTSTREM，其他值设为INPUT_MODE_DEFAULT
     *
     * @param inputModeType
     */
    public void setInputModeType(int inputModeType) {
        // Any other value, for example 5 or -1, falls to the default branch and clears the mode.
        switch (inputModeType) {
            case INPUT_MODE_BYTE:
            case INPUT_MODE_PIPOUTSTREM:
                this.curInputModeType = inputModeType;
                break;
            default:
                this.curInputModeType = INPUT_MODE_DEFAULT;
        }
    }

    /**
     * 获取语音输入类型
     *
     * @return int
     */
    public int getCurInputModeType() {
        return this.curInputModeType;
    }

    public DuerInputStream getInputStream() {
        return duerInputStream;
    }

    public void createInputStream() {
        try {
            // Closes the previous stream before replacing it, so each call leaves one new stream
            // for writeBytes to feed.
            try {
                if (duerInputStream != null) {
                    duerInputStream.close();
                    duerInputStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (duerInputStream == null) {
                duerInputStream = new DuerInputStream();
                LogUtil.i(TAG, "int create audio stream:" + duerInputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                duerInputStream.close();
            } catch (Exception closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    byte[] audioBytesArray;

    public void setAudioByte(byte[] audioByte) {
        synchronized (mByteLock) {
            if (audioByte != null) {
                // Keeps the caller's array itself, not a copy.
                audioBytesArray = audioByte;
            } else {
                audioBytesArray = new byte[0];
            }
        }
    }

    public byte[] getAudioBytesArray() {
        synchronized (mByteLock) {
            return audioBytesArray;
        }
    }

    public static InputStream createAudioInputStream() {
        try {
            InputStream sbs = null;
            switch (BdSpeechAudioManager.getInstance().getCurInputModeType()) {
                case BdSpeechAudioManager.INPUT_MODE_BYTE:
                    byte[] audioBytes = BdSpeechAudioManager.getInstance().getAudioBytesArray();
                    synchronized (mByteLock) {
                        // Each call wraps the stored array in a new stream positioned at 0, so the
                        // same bytes can be read again for every recognition.
                        sbs = new ByteArrayInputStream(audioBytes);
                        return sbs;
                    }
                case BdSpeechAudioManager.INPUT_MODE_PIPOUTSTREM:
                    index = 0;
                    LogUtil.i(TAG, "before create audio stream");
                    // Replaces any earlier pushed stream, so chunks written before this call are
                    // not seen by the returned stream.
                    BdSpeechAudioManager.getInstance().createInputStream();
                    InputStream inputStream = BdSpeechAudioManager.getInstance().getInputStream();
                    LogUtil.i(TAG, "after create audio stream:" + inputStream.available());
                    Log.e(TAG, "after create audio stream:" + inputStream.available());
                    return inputStream;
                case BdSpeechAudioManager.INPUT_MODE_DEFAULT:
                default:
                    return null;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * After this, getInputStream returns null and writeBytes throws until a new stream is created.
     */
    public void clearStream() {
        try {
            LogUtil.i(TAG, "voice clear audioStream");
            if (duerInputStream != null) {
                duerInputStream.close();
                duerInputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean writeBytes(byte[] data, int length, int sampleRate) throws Exception {
        // Rejects null or empty data and any array whose size differs from length; for example,
        // length 640 with a 320-byte array throws.
        if (data == null || data.length <= 0 || data.length != length) {
            throw new Exception("audio data should not be null and length should be 640 bytes!");
        } else {
            // Pushing needs a stream created in pipe mode by createAudioInputStream or
            // createInputStream.
            if (getInputStream() != null) {
                getInputStream().addBytes(data);
                LogUtil.i(TAG, "extern write audio bytes:" + System.currentTimeMillis() + ", size=" + data.length+ ", index="+index++);
                return true;
            } else {
                LogUtil.i(TAG, "input stream is null!");
                throw new Exception("audio input stream is null!");
            }
        }
    }

    /**
     * Returns null if the MicrophoneInputStream constructor throws IOException, so callers must
     * check the result.
     */
    public static MicrophoneInputStream getMic(){
        MicrophoneInputStream mic = null;
        try {
            mic = new MicrophoneInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  mic;
    }
}
