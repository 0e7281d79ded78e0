/*
 * Runs one offline speech-recognition session. start builds a fresh recognizer and a SafeBuffer,
 * then waits for the engine. Engine status comes back as messages on a main-looper Handler. On
 * READY the recorder listener is attached, and each recorded PCM chunk is copied into the buffer's
 * output stream and the PCM file writer. Partial and final text go to ASRDataListener with codes 1
 * and 2, and lifecycle states go to ASROffLineListener. stop, cancel, release and STATUS_NONE each
 * detach the recorder and close the buffer and InputStreamHelper's stream.
 */
package com.baidu.duer.offlineasr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.duer.dcs.api.asroffline.ASROffLineConfig;
import com.baidu.duer.dcs.api.recorder.BaseAudioRecorder;
import com.baidu.duer.dcs.util.AsrType;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SafeBuffer;
import com.baidu.duer.dcs.util.util.SavePcmDataUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.offlineasr.listener.IStatus;
import com.baidu.duer.offlineasr.listener.MessageStatusRecogListener;
import com.baidu.duer.offlineasr.listener.StatusRecogListener;
import com.baidu.duer.offlineasr.params.RecogParams;
import com.baidu.duer.offlineasr.stream.InputStreamHelper;

import java.io.IOException;
import java.util.Map;

public class ASROfflineManager {

    private static final String TAG = "ASROffline";

    private Context context = SystemServiceManager.getAppContext();

    private MyRecognizer myRecognizer;
    /**
     * Last status code seen, set by start and overwritten by every message handled, including
     * codes the switch ignores; while it equals STATUS_WAITING_READY, stop and cancel do nothing.
     */
    private int status;

    private ASROffLineConfig asrOffLineConfig;
    private BaseAudioRecorder audioRecorder;
    private SavePcmDataUtil savePcmDataUtil;
    /**
     * Gate checked by recorderListener for every chunk; it is true only between addRecordListener
     * and the next removeRecordListener.
     */
    private volatile boolean isShouldWrite;

    public ASROfflineManager(BaseAudioRecorder audioRecorder) {
        this.audioRecorder = audioRecorder;
        savePcmDataUtil = new SavePcmDataUtil(false, "asr-offline.pcm");
    }

    private Handler handlerMain = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            status = msg.what;
            LogUtil.dc(TAG, "what:" + msg.what + ",msg:" + msg.obj.toString());
            switch (msg.what) {
                case IStatus.STATUS_READY:
                    if (asrOffLineListener != null) {
                        asrOffLineListener.onAsrReady();
                    }
                    // Recording is attached only once the engine reports READY, so audio captured
                    // before that point is never buffered.
                    addRecordListener();
                    break;
                case IStatus.STATUS_ASR_CANCEL:
                    if (asrOffLineListener != null) {
                        asrOffLineListener.onAsrCancel();
                    }
                    break;
                case IStatus.STATUS_ASR_END:
                    if (asrOffLineListener != null) {
                        asrOffLineListener.onAsrEnd();
                    }
                    break;
                case IStatus.STATUS_FINISHED:
                    if (asrOffLineListener != null) {
                        asrOffLineListener.onAsrFinish();
                    }
                    break;
                case IStatus.STATUS_FINISHED_ERROR:
                    if (asrOffLineListener != null) {
                        asrOffLineListener.onAsrFinishError(msg.obj.toString());
                    }
                    break;
                case IStatus.STATUS_PARTIAL_RESULT:
                    // The code passed here matches ASRDataListener: 1 for a partial result, 2 for
                    // a final one.
                    handleOffScreen(1, msg.obj.toString());
                    break;
                case IStatus.STATUS_FINAL_RESULT:
                    handleOffScreen(2, msg.obj.toString());
                    break;
                case IStatus.STATUS_NONE:
                    // Idle engine: tears down the audio path like stop does, but without calling
                    // the recognizer.
                    removeRecordListener();
                    if (safeBuffer != null) {
                        safeBuffer.closeOutputStream();
                    }
                    InputStreamHelper.getInstance().closeStream();
                    break;
                default:
                    break;
            }
        }
    };

    private ASRDataListener asrDataListener;

    private void handleOffScreen(int part, String result) {
        if (asrDataListener != null) {
            asrDataListener.onData(part, result);
        }
    }

    private ASROffLineListener asrOffLineListener;
    private volatile SafeBuffer safeBuffer;

    public void start(AsrType asrType, ASROffLineConfig asrOffLineConfig, ASROffLineListener asrOffLineListener, ASRDataListener asrDataListener) {
        // A new buffer is made on every start, and its input stream is placed in
        // InputStreamHelper's static field before the engine is loaded.
        safeBuffer = new SafeBuffer();
        InputStreamHelper.inputStream = safeBuffer.inputStream();
        this.asrOffLineListener = asrOffLineListener;
        this.asrDataListener = asrDataListener;
        this.asrOffLineConfig = asrOffLineConfig;
        // Status stays NONE while the engine loads and starts, then becomes WAITING_READY until
        // the first status message replaces it.
        status = IStatus.STATUS_NONE;
        Map<String, Object> params = loadOfflineEngine(asrType, asrOffLineConfig);
        myRecognizer.start(params);
        status = IStatus.STATUS_WAITING_READY;
    }

    public void stop() {
        Log.d(TAG, "stop-status: " + status);
        // Before READY nothing is attached or streaming yet, so the call is ignored rather than
        // stopping a half-started engine.
        if (status == IStatus.STATUS_WAITING_READY) {
            return;
        }
        removeRecordListener();
        if (safeBuffer != null) {
            safeBuffer.closeOutputStream();
        }
        if (myRecognizer != null) {
            myRecognizer.stop();
        }
        InputStreamHelper.getInstance().closeStream();
    }

    public void cancel() {
        LogUtil.dc(TAG, "cancel-status: " + status);
        if (status == IStatus.STATUS_WAITING_READY) {
            return;
        }
        removeRecordListener();
        if (safeBuffer != null) {
            safeBuffer.closeOutputStream();
        }
        InputStreamHelper.getInstance().closeStream();
        if (myRecognizer != null) {
            myRecognizer.cancel();
        }
    }

    public void release() {
        removeRecordListener();
        if (safeBuffer != null) {
            safeBuffer.closeOutputStream();
        }
        if (myRecognizer != null) {
            myRecognizer.release();
        }
        InputStreamHelper.getInstance().closeStream();
        // Drops queued status messages so no listener callback fires after release.
        handlerMain.removeCallbacksAndMessages(null);
        asrOffLineListener = null;
    }

    /**
     * Called only from the READY message; it opens the write gate before registering so the first
     * chunk delivered is not skipped.
     */
    private void addRecordListener() {
        LogUtil.dc(TAG, "addRecordListener");
        isShouldWrite = true;
        if (audioRecorder != null) {
            audioRecorder.addRecorderListener(recorderListener);
        }
    }


    /**
     * Closes the gate first so a chunk arriving during removal is dropped instead of written to a
     * buffer being closed.
     */
    private void removeRecordListener() {
        LogUtil.dc(TAG, "removeRecordListener");
        isShouldWrite = false;
        if (audioRecorder != null) {
            audioRecorder.removeRecorderListener(recorderListener);
        }
        if (safeBuffer != null) {
            safeBuffer.closeOutputStream();
        }
        if (savePcmDataUtil != null) {
            savePcmDataUtil.close();
        }
    }

    private Map<String, Object> loadOfflineEngine(AsrType asrType, ASROffLineConfig asrOffLineConfig) {
        Map<String, Object> params = RecogParams.getRecogParams(asrType, asrOffLineConfig);
        // Any previous recognizer is released, so each start gets a new MyRecognizer whose status
        // reaches handlerMain through MessageStatusRecogListener.
        if (myRecognizer != null) {
            myRecognizer.release();
        }
        StatusRecogListener listener = new MessageStatusRecogListener(handlerMain);
        myRecognizer = new MyRecognizer(context, listener);
        myRecognizer.loadOfflineEngine(params);
        return params;
    }

    /**
     * Lifecycle callbacks, all invoked on the main looper from handlerMain and skipped when no
     * listener is set.
     */
    public interface ASROffLineListener {
        void onAsrReady();

        void onAsrEnd();

        void onAsrFinishError(String msg);

        void onAsrFinish();

        void onAsrCancel();
    }

    /**
     * Receives recognized text on the main looper; part tells partial (1) from final (2).
     */
    public interface ASRDataListener {
        //part 1：临时识别结果，2：最终识别结果
        void onData(int part, String result);
    }

    /**
     * Kept as a single final instance so removeRecorderListener can unregister the same object
     * that was added.
     */
    private final BaseAudioRecorder.IRecorderListener recorderListener = new BaseAudioRecorder.SimpleRecorderListener() {
        @Override
        public void onData(byte[] data) {
            if (!isShouldWrite) {
                return;
            }
            try {
                LogUtil.dc(TAG, "write: " + data.length);

                if (savePcmDataUtil != null){
                    savePcmDataUtil.write(data);
                }
                // A write failure, for example after the output stream was closed, is only logged,
                // so that chunk is lost and recording continues.
                if (safeBuffer != null) {
                    safeBuffer.outputStream().write(data);
                } else {
                    LogUtil.ecf(TAG, "safeBuffer is null !");
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.ecf(TAG, "IOException safeBuffer  write  !", e);
            }
        }
    };
}
