/*
 * Runs voice and event requests through the SpeechEventManager speech engine and turns its
 * callbacks into VoiceListener calls. beginVoiceRequest stores the request and audio streams in
 * static fields, builds parameters from the SdkConfigProvider, and starts recognition with either
 * an AsrEventListener or an AsrResultListener. An AsrEventListener writes binary partial data into
 * a SafeBuffer on writeExecutor, and a reader on readExecutor hands it back as a response stream.
 * An AsrResultListener queues recognition JSON and delivers it on its own executor, while
 * postEvent sends an event stream through a PostEventListener that reuses the writer and reader
 * path. The shared eventStatus, set by fireOnAsrEventStatus, gates new requests until the previous
 * one reaches EXIT. release sets isRelease, after which listeners ignore events and the writer and
 * result loops stop.
 */
package com.baidu.dcs.acl;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PropUtil;
import com.baidu.duer.dcs.util.util.SafeBuffer;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.asr.SpeechEventManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTransportLayer {
    /**
     * Runs one writer task per request, which copies queued partial data into that request's
     * SafeBuffer; the fixed pool of 10 threads is shared by every listener.
     */
    protected ExecutorService writeExecutor;
    /**
     * Runs reader tasks that pass a buffer's input stream to onResponse and close it afterwards.
     */
    protected ExecutorService readExecutor;
    public static final String TAG = "AudioTransportLayer";
    private AsrResultListener asrResultListener;
    private AsrEventListener asrEventListener;
    private VoiceRequestCallback endVoiceRequestListener;
    private VoiceRequestCallback cancelVoiceRequestListener;
    /**
     * Held weakly, so once the provider is collected the settings fall back: the parameter map is
     * empty and longSpeech and asrOnly read as false.
     */
    private WeakReference<SdkConfigProvider> sdkConfigProvider;
    /**
     * Last status passed to fireOnAsrEventStatus; EXIT marks the layer as idle, and it starts at
     * EXIT so the first beginVoiceRequest can run.
     */
    private volatile AsrEventStatus eventStatus;
    /**
     * Stays false while the device ID or access token is empty, so each entry point that calls
     * setPostEventHeadIfNeed retries until both exist.
     */
    private volatile boolean isHeaderSeted;
    /**
     * One-way flag set by release and polled by the onEvent handlers and the worker loops.
     */
    private volatile boolean isRelease;
    /**
     * Incremented by each new PostEventListener to give it an eventIndex; for example, the third
     * postEvent call gets index 3.
     */
    private volatile int num;

    /**
     * Static so the getter names passed in the ASR parameters can reach them; each accepted
     * beginVoiceRequest replaces both, and all instances share them.
     */
    private static InputStream requestStream;
    private static InputStream audioDataStream;

    /**
     * Tries to push the request headers right away; if credentials are not yet available, later
     * requests retry.
     */
    public AudioTransportLayer(SdkConfigProvider sdkConfigProvider) {
        this.sdkConfigProvider = new WeakReference<>(sdkConfigProvider);
        eventStatus = AsrEventStatus.EXIT;
        writeExecutor = Executors.newFixedThreadPool(10);
        readExecutor = Executors.newFixedThreadPool(10);
        setPostEventHeadIfNeed();
    }

    /**
     * Its fully qualified name is passed in the "dcs_data" parameter by beginVoiceRequest.
     */
    public static InputStream getRequestStream() {
        LogUtil.dc(TAG, "getRequestStream");
        return requestStream;
    }

    /**
     * Its fully qualified name is passed in the "infile" parameter; returns null once
     * closeAudioDataStream has run.
     */
    public static InputStream getAudioDataStream() {
        LogUtil.dc(TAG, "getAudioDataStream");
        return audioDataStream;
    }

    /**
     * isRelease is set first so that in-flight callbacks and worker loops stop before the streams
     * close and the engine is stopped, cancelled and destroyed. Tasks submitted after the two
     * pools shut down are rejected.
     */
    public void release() {
        isRelease = true;
        closeAudioDataStream();
        CommonUtil.closeQuietly(requestStream);
        // With a null callback this only cancels recognition when eventStatus is not EXIT.
        cancelVoiceRequest(null);
        SpeechEventManager.stopAsr();
        SpeechEventManager.cancelAsr();
        SpeechEventManager.destoryEventPost();
        SpeechEventManager.unregisterListener();
        writeExecutor.shutdown();
        readExecutor.shutdown();
        AsrParam.ASR_DECODER = 0;
        if (asrResultListener != null) {
            asrResultListener.shutdown();
        }
        LogUtil.dc(TAG, "release");
    }

    /**
     * Pushes the HTTP headers for the engine's event posts once both the device ID and the access
     * token are non-empty. The token is read only on the call that succeeds; later token changes
     * are not pushed, because isHeaderSeted stays true.
     */
    private void setPostEventHeadIfNeed() {
        if (isHeaderSeted) {
            return;
        }
        String deviceId = CommonUtil.getDeviceUniqueID();
        String accessToken = HttpConfig.getAccessToken();
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        isHeaderSeted = true;
        HashMap<String, String> requestHeader = new HashMap<>();
        requestHeader.put("User-Agent", HttpConfig.getUserAgent());
        requestHeader.put("dueros-device-id", deviceId);
        requestHeader.put("Authorization", "Bearer " + accessToken);
        requestHeader.put("from", "dumi");
        SpeechEventManager.setPostEventHeader(requestHeader);
    }

    /**
     * Nulling the static field makes a second close a no-op and makes getAudioDataStream return
     * null.
     */
    private void closeAudioDataStream() {
        if (audioDataStream != null) {
            CommonUtil.closeQuietly(audioDataStream);
            audioDataStream = null;
        }
    }

    /**
     * Closes the previous streams, rejects the call unless the last recognition has exited, then
     * stores the new streams, builds the parameters and starts the engine with a listener that
     * matches the provider's asrOnly mode.
     */
    public void beginVoiceRequest(InputStream requestStream, InputStream audioDataStream, final boolean expectSpeech,
                                  VoiceListener listener) {
        LogUtil.dc(TAG, "beginVoiceRequest");
        setPostEventHeadIfNeed();
        closeAudioDataStream();
        // The parameter shadows the static field, hence the class-qualified name; the old request
        // stream is closed even if this call is rejected below.
        CommonUtil.closeQuietly(AudioTransportLayer.requestStream);
        // Any status other than EXIT means the previous recognition has not delivered asr.exit
        // yet, so the caller gets onFailed with "last asr not exit" and nothing starts.
        if (eventStatus != AsrEventStatus.EXIT) {
            if (listener != null) {
                listener.onFailed(new DcsErrorCode(DcsErrorCode.VOICE_REQUEST_EXCEPTION, 1, "last asr not exit", ""));
            }

            LogUtil.wc(TAG, "acl not exit return !!");
            return;
        }

        // Both streams must be stored before startAsr, because the parameters reference them only
        // through the static getter names.
        AudioTransportLayer.requestStream = requestStream;
        AudioTransportLayer.audioDataStream = audioDataStream;
        final HashMap<String, Object> asrParams = getDefaultAsrParam();
        asrParams.put("dcs_data", "#com.baidu.dcs.acl.AudioTransportLayer.getRequestStream()");
        asrParams.put("infile", "#com.baidu.dcs.acl.AudioTransportLayer.getAudioDataStream()");
        // In the non-oneshot branch, early return ends up equal to expectSpeech. For example,
        // expectSpeech false gives vad "touch" and early return false, while true gives vad "dnn"
        // and early return true. In oneshot mode vad is "touch" whatever expectSpeech is.
        asrParams.put(SpeechConstant.ENABLE_EARLY_RETURN, expectSpeech);
        asrParams.put("accept-audio-volume", true);
        if (OneshotSwitch.isOneshot) {
            asrParams.put("vad", "touch");
        } else {
            asrParams.put("vad", expectSpeech ? "dnn" : "touch");
            if (expectSpeech) {
                asrParams.put(SpeechConstant.ENABLE_EARLY_RETURN, true);
            }
        }

        // A collected provider makes both flags false.
        SdkConfigProvider provider = sdkConfigProvider.get();
        final boolean isLongSpeech = provider != null && provider.longSpeech();
        final boolean isAsrOnly = provider != null && provider.asrOnly();
        LogUtil.dc(TAG, "asrOnly: " + isAsrOnly + " longSpeech: " + isLongSpeech);
        if (isLongSpeech) {
            // Long speech sets the VAD endpoint timeout to 0.
            asrParams.put("vad.endpoint-timeout", 0);
        }

        // When the audio property is on, the engine also gets an output PCM path and is asked to
        // accept audio data.
        if (PropUtil.getAudioProp()) {
            asrParams.put("outfile", getPcmFilePath());
            asrParams.put("accept-audio-data", true);
        }
        LogUtil.dc(TAG, "asrParams: " + asrParams.toString());
        // The status moves to PREPARE before startAsr, so a second beginVoiceRequest in between is
        // rejected; with a null listener the status stays unchanged.
        fireOnAsrEventStatus(listener, AsrEventStatus.PREPARE);

        Context context = SystemServiceManager.getAppContext();
        EventListener asrListener = getAsrEventListener(listener, isAsrOnly, isLongSpeech);
        SpeechEventManager.startAsr(context, asrParams, asrListener);
    }

    private String getPcmFilePath() {
        return FileUtil.getPcmDir() + "/AudioAsr.pcm";
    }

    /**
     * Keeps one reusable listener per mode and, after the first request, only swaps its callback
     * and clears its state. Resetting the AsrEventListener also cancels the previous request's
     * writer task.
     */
    private EventListener getAsrEventListener(VoiceListener listener, boolean isAsrOnly, boolean isLongSpeech) {
        if (isAsrOnly) {
            if (asrResultListener == null) {
                asrResultListener = new AsrResultListener(listener, isLongSpeech);
            } else {
                asrResultListener.reset(listener, isLongSpeech);
            }
            return asrResultListener;
        }

        if (asrEventListener == null) {
            asrEventListener = new AsrEventListener(listener);
        } else {
            asrEventListener.reset(listener);
        }
        return asrEventListener;
    }

    /**
     * If the layer is idle, this reports false at once. Otherwise it stores the callback and asks
     * the engine to stop, and handleAsrExit later reports true on asr.exit. A second call before
     * exit replaces the stored callback, so only the latest one is notified.
     */
    public void endVoiceRequest(VoiceRequestCallback endVoiceRequestListener) {
        LogUtil.ic(TAG, "endVoiceRequest, eventStatus: " + eventStatus);
        if (eventStatus == AsrEventStatus.EXIT) {
            if (endVoiceRequestListener != null) {
                endVoiceRequestListener.onFinished(false);
            }
            return;
        }
        this.endVoiceRequestListener = endVoiceRequestListener;
        LogUtil.dc(TAG, "endVoiceRequest, SpeechEventManager.stopAsr()");
        SpeechEventManager.stopAsr();
    }

    /**
     * The audio stream is closed even when idle. Only the AsrEventListener's writer is cancelled
     * here, and the stored callback gets true from handleAsrExit on asr.exit.
     */
    public void cancelVoiceRequest(VoiceRequestCallback cancelVoiceRequestListener) {
        LogUtil.ic(TAG, "cancelVoiceRequest, eventStatus: " + eventStatus);
        closeAudioDataStream();
        if (eventStatus == AsrEventStatus.EXIT) {
            if (cancelVoiceRequestListener != null) {
                cancelVoiceRequestListener.onFinished(false);
            }
            return;
        }
        LogUtil.dc(TAG, "cancelVoiceRequest, SpeechEventManager.cancelAsr");
        this.cancelVoiceRequestListener = cancelVoiceRequestListener;
        if (asrEventListener != null) {
            asrEventListener.cancelTask();
        }
        SpeechEventManager.cancelAsr();
    }

    /**
     * Each call creates a fresh PostEventListener with its own RequestState; eventStatus is
     * neither checked nor changed, so event posts run independently of the voice-request busy
     * check.
     */
    public void postEvent(InputStream inputStream, VoiceListener listener) {
        PostEventListener eventListener = new PostEventListener(listener);
        HashMap<String, Object> params = getDefaultAsrParam();
        params.put("decoder-server.url", HttpConfig.getACLEventUrl());
        Context context = SystemServiceManager.getAppContext();
        setPostEventHeadIfNeed();
        SpeechEventManager.startEventStreamPostSync(context, params, inputStream, eventListener);
    }

    /**
     * Returns an empty map when the provider is gone. compressPCM maps to 2 and otherwise to 1,
     * and a missing proxy passes a null IP and port 0.
     */
    private HashMap<String, Object> getDefaultAsrParam() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        SdkConfigProvider provider = sdkConfigProvider.get();
        if (provider != null) {
            HttpProxy httpProxy = provider.httpProxy();
            result = AsrParam.getAsrParam(
                    provider.pid(),
                    provider.clientId(),
                    httpProxy != null ? httpProxy.proxyIp : null,
                    httpProxy != null ? httpProxy.proxyPort : 0,
                    provider.compressPCM() ? 2 : 1,
                    provider.asrOnly(),
                    provider.appKey());
        }
        return result;
    }

    /**
     * Per-request data shared between the engine callback thread, which fills audioQueue, and the
     * writer thread, which drains it until inputEnded is set and the queue is empty.
     */
    private class RequestState {
        final LinkedBlockingDeque<byte[]> audioQueue;
        /**
         * Holds the asr.finish params, which are parsed only when asr.exit arrives.
         */
        String resultText;
        SafeBuffer buffer;
        /**
         * True until startWriter submits a task, which ensures one writer per request; reset
         * re-arms it.
         */
        volatile boolean writerIdle;
        volatile boolean cancelled;
        volatile boolean failed;

        /**
         * Tells the writer loop to finish once the queue is drained.
         */
        volatile boolean inputEnded = false;

        public RequestState() {
            writerIdle = true;
            audioQueue = new LinkedBlockingDeque<byte[]>();
        }

        public void reset() {
            inputEnded = false;
            writerIdle = true;
            audioQueue.clear();
            // A null buffer makes the next request's first chunk create a fresh SafeBuffer and
            // start a new reader.
            buffer = null;
            cancelled = false;
            failed = false;
        }
    }

    /**
     * Shared base for listeners that stream response bytes: each instance reuses one RequestState
     * and tracks its current writer task so it can be cancelled.
     */
    private abstract class BaseVoiceListener implements EventListener {
        protected VoiceListener callback;
        protected RequestState state;
        protected FutureTask writeTask;

        public BaseVoiceListener(VoiceListener callback) {
            this.callback = callback;
            state = new RequestState();
        }

        /**
         * cancel(true) interrupts the previous writer, which otherwise keeps looping on this same
         * RequestState object after it is cleared.
         */
        public void reset(VoiceListener callback) {
            this.callback = callback;
            if (state != null) {
                state.reset();
            } else {
                state = new RequestState();
            }
            if (writeTask != null) {
                writeTask.cancel(true);
            }
        }

        /**
         * Sizes the buffer from the first chunk: 4096 bytes gives 8192, 8192 gives 8192 because
         * the size must be greater, and 10000 gives 20000.
         */
        private int bufferSizeFor(byte[] bytes) {
            int defaultBufferSize = 8 * 1024;
            return bytes.length > defaultBufferSize ? (bytes.length * 2) : defaultBufferSize;
        }

        /**
         * Submits a writer only while writerIdle is true; later chunks are just queued for the
         * running task. The loop ends on inputEnded with an empty queue, on interrupt, on release,
         * or on an IO error.
         */
        public void startWriter() {
            if (state.writerIdle) {
                state.writerIdle = false;
                // The task captures this request's state and queue so that a later reassignment of
                // the field does not redirect it.
                final RequestState requestState = state;
                final LinkedBlockingDeque<byte[]> queue = state.audioQueue;
                writeTask = (FutureTask) writeExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (!requestState.inputEnded || queue.size() > 0) {
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            try {
                                // The 100 ms timed poll lets the loop recheck inputEnded,
                                // interrupts and isRelease; a null result means the wait timed
                                // out.
                                byte[] pcmData = queue.pollFirst(100, TimeUnit.MILLISECONDS);
                                if (isRelease) {
                                    if (requestState.buffer != null) {
                                        CommonUtil.closeQuietly(requestState.buffer.inputStream());
                                    }
                                    LogUtil.wc(TAG, "writeExecutor is isRelease!");
                                    break;
                                }
                                if (pcmData == null) {
                                    continue;
                                }
                                // The buffer and reader are created lazily on the first real
                                // chunk, so a request that produces no data never calls
                                // onResponse.
                                if (requestState.buffer == null) {
                                    requestState.buffer = new SafeBuffer(bufferSizeFor(pcmData));
                                    startReader();
                                }
                                if (!isRelease) {
                                    requestState.buffer.outputStream().write(pcmData);
                                    requestState.buffer.outputStream().flush();
                                } else {
                                    CommonUtil.closeQuietly(requestState.buffer.inputStream());
                                    break;
                                }
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag cleared by the throwing poll before
                                // the loop exits.
                                Thread.currentThread().interrupt();
                                LogUtil.dc(TAG, "InterruptedException，" + e);
                                closeOutputStream(requestState.buffer);
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil.wc(TAG, "ioException，" + e);
                                closeOutputStream(requestState.buffer);
                                break;
                            }
                        }
                        // Closes the write side on every exit path, including breaks;
                        // closeOutputStream ignores a null buffer.
                        closeOutputStream(requestState.buffer);
                    }
                });
            }
        }

        /**
         * Takes the buffer just created by the writer. callback is read when the task runs, so a
         * reset before then delivers to the new callback.
         */
        private void startReader() {
            final SafeBuffer buffer = state.buffer;
            readExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (buffer != null) {
                            fireOnResponse(callback, buffer.inputStream());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The input stream is closed as soon as onResponse returns or throws, so
                        // the consumer must finish reading inside onResponse.
                        closeInputStream(buffer);
                    }
                }
            });
        }

        /**
         * The interrupt either makes the writer's timed poll throw or is seen by its interrupt
         * check, and the loop ends.
         */
        protected void cancelTask() {
            if (writeTask != null) {
                writeTask.cancel(true);
            }
        }
    }

    /**
     * Full voice-request mode: forwards engine status events, feeds third_result partial data to
     * the writer, and decides success, failure or cancel when asr.exit arrives.
     */
    private final class AsrEventListener extends BaseVoiceListener {

        AsrEventListener(VoiceListener callback) {
            super(callback);
        }

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (isRelease) {
                return;
            }
            handleEvent(name, params, data);
        }

        /**
         * Each check matches at most one event name, so the independent ifs act like a switch.
         */
        private void handleEvent(String name, String params, byte[] data) {
            if ("asr.ready".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.READY);
            }
            if ("asr.sn".equals(name)) {
                LogUtil.dc("handleEvent: ACL-SN: " + params);
                SpeedInfoUtil.getInstance().addMessage("sn", params);
            }
            if ("asr.begin".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.BEGIN);
            }
            if ("asr.end".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.END);
                SpeedInfoUtil.getInstance().addMessage("asr_end", System.currentTimeMillis());
            }
            if ("asr.partial".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name);
                fireOnAsrEventStatus(callback, AsrEventStatus.PARTIAL);
                try {
                    JSONObject json = new JSONObject(params);
                    // Only partials whose result_type is third_result carry response bytes for the
                    // writer; a final_result only records a timing.
                    if (TextUtils.equals(json.optString("result_type"), "third_result")) {
                        if (data != null) {
                            state.audioQueue.add(data);
                            startWriter();
                        }
                    }
                    if ("final_result".equals(json.optString("result_type"))) {
                        SpeedInfoUtil.getInstance().addMessage("asr_final_result", System.currentTimeMillis());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if ("asr.finish".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.FINISH);
                // The finish params are only stored here; errors are evaluated at exit.
                state.resultText = params;
            }
            if ("asr.cancel".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                // This flag makes asr.exit report onCancel instead of evaluating errors.
                state.cancelled = true;
                fireOnAsrEventStatus(callback, AsrEventStatus.CANCEL);
            }
            if ("asr.error".equals(name)) {
                LogUtil.ec(TAG, "handleEvent: " + name + " params " + params);
            }
            // Order on exit: the outcome is reported first, then inputEnded lets the writer drain
            // and stop, then the EXIT status unblocks beginVoiceRequest, then pending end/cancel
            // callbacks fire. For example, finish {"error":0} gives onSuccess, {"error":-3005}
            // gives onVoiceError and still onSuccess, and {"error":2} gives onVoiceError and
            // onFailed without onSuccess.
            if ("asr.exit".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                if (state.cancelled) {
                    fireOnCancel(callback);
                } else {
                    handleAsrError(callback, state);
                    if (!state.failed) {
                        fireOnSuccess(callback);
                    }
                }
                state.inputEnded = true;
                fireOnAsrEventStatus(callback, AsrEventStatus.EXIT);
                handleAsrExit();
                closeAudioDataStream();
            }
            if ("asr.volume".equals(name)) {
                try {
                    JSONObject json = new JSONObject(params);
                    // getInt throws when a key is missing, so such a volume event is dropped and
                    // only logged.
                    int volume = json.getInt("volume");
                    int percent = json.getInt("volume-percent");
                    fireOnUpdateVolume(callback, volume, percent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ASR-only mode: partials with a results_recognition array are queued and delivered in order
     * by one task on a 5-thread pool, followed by exactly one final onResult(null, true) per
     * request.
     */
    private class AsrResultListener implements EventListener {
        private LinkedBlockingDeque<JSONObject> resultQueue;
        private boolean longSpeech;
        protected VoiceListener callback;
        private ExecutorService executor;
        /**
         * Set on asr.exit; once the queue is empty it lets the delivery loop end.
         */
        private volatile boolean finished;
        /**
         * True until a delivery task is started; if it is still true at exit, no partial arrived
         * and the final null result is sent directly.
         */
        private volatile boolean resultPending;

        AsrResultListener(VoiceListener callback, boolean longSpeech) {
            this.callback = callback;
            this.longSpeech = longSpeech;
            this.resultQueue = new LinkedBlockingDeque<JSONObject>();
            this.executor = Executors.newFixedThreadPool(5);
            this.finished = false;
            this.resultPending = true;
        }

        public void reset(VoiceListener callback, boolean longSpeech) {
            this.callback = callback;
            this.longSpeech = longSpeech;
            this.resultQueue.clear();
            this.finished = false;
            this.resultPending = true;
        }

        public void shutdown() {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            if (resultQueue != null) {
                resultQueue.clear();
            }
            // Clears finished after the pool stops; the listener is not used again after release.
            finished = false;
        }

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (isRelease) {
                return;
            }
            handleEvent(name, params, data);
        }

        private void handleEvent(String name, String params, byte[] data) {
            if ("asr.sn".equals(name)) {
                LogUtil.dc("handleEvent: ACL-SN: " + params);
            }
            if ("asr.ready".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.READY);
            }
            if ("asr.begin".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.BEGIN);
            }
            if ("asr.end".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.END);
            }
            if ("asr.partial".equals(name)) {
                fireOnAsrEventStatus(callback, AsrEventStatus.PARTIAL);
                try {
                    JSONObject json = new JSONObject(params);
                    // Only partials that carry results_recognition are queued. postResults runs on
                    // every partial but starts a task only the first time.
                    if (json.optJSONArray("results_recognition") != null) {
                        resultQueue.add(json);
                    }
                    postResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if ("asr.finish".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                // Which finish event counts depends on the mode: asr.finish for normal speech and
                // asr.long-speech.finish for long speech. The other one is only logged.
                if (!longSpeech) {
                    fireOnAsrEventStatus(callback, AsrEventStatus.FINISH);
                    handleAsrError(callback, params);
                }
            }
            if ("asr.long-speech.finish".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                if (longSpeech) {
                    fireOnAsrEventStatus(callback, AsrEventStatus.FINISH);
                    handleAsrError(callback, params);
                }
            }
            if ("asr.error".equals(name)) {
                LogUtil.ec(TAG, "handleEvent " + name + " params " + params);
            }
            if ("asr.cancel".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.CANCEL);
            }
            if ("asr.exit".equals(name)) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(callback, AsrEventStatus.EXIT);
                handleAsrExit();
                finished = true;
                // When a delivery task exists, its finally block sends the final result instead,
                // so exactly one final call happens either way.
                if (resultPending) {
                    fireOnAsrResult(callback, null, true);
                }
            }
            if ("asr.volume".equals(name)) {
                try {
                    JSONObject json = new JSONObject(params);
                    int volume = json.optInt("volume", 0);
                    int volumePercent = json.optInt("volume-percent", 0);
                    fireOnUpdateVolume(callback, volume, volumePercent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The finally block sends the final result even when the loop ends through an interrupt or
         * the isRelease return.
         */
        private void postResults() {
            if (resultPending) {
                resultPending = false;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!finished || resultQueue.size() > 0) {
                                // The timed poll lets the loop see finished and isRelease without
                                // a new item arriving.
                                JSONObject object = resultQueue.pollFirst(100, TimeUnit.MILLISECONDS);
                                if (isRelease) {
                                    return;
                                }
                                if (object != null) {
                                    fireOnAsrResult(callback, object, false);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            fireOnAsrResult(callback, null, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Event-post mode: dcs.partial with errorCode 0 queues data until isEnd. Any other errorCode
     * ends input, cancels the writer and reports onFailed. Unparsable params end and cancel
     * without a callback.
     */
    private class PostEventListener extends BaseVoiceListener {
        private int eventIndex;

        PostEventListener(VoiceListener callback) {
            super(callback);
            eventIndex = ++num;
        }

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (isRelease) {
                return;
            }
            handlePartial(name, params, data, eventIndex);
        }

        private void handlePartial(String name, String params, byte[] data, int eventIndex) {
            if ("dcs.partial".equals(name)) {
                try {
                    JSONObject json = new JSONObject(params);
                    // A missing errorCode defaults to -1 and is handled as a failure.
                    int errorCode = json.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        boolean isEnd = json.optBoolean("isEnd", false);
                        if (!isEnd) {
                            if (data != null) {
                                state.audioQueue.add(data);
                                startWriter();
                            }
                        } else {
                            state.inputEnded = true;
                        }
                    } else {
                        state.inputEnded = true;
                        cancelTask();
                        if (callback != null) {
                            DcsErrorCode dcsErrorCode = new DcsErrorCode();
                            dcsErrorCode.eventError(json.toString(), errorCode);
                            callback.onFailed(dcsErrorCode);
                        }
                    }
                } catch (JSONException e) {
                    state.inputEnded = true;
                    cancelTask();
                    LogUtil.dcf(TAG, "DcsEventListener handleEvent JSONException,", e);
                    e.printStackTrace();
                }
            }
        }
    }

    private void fireOnResponse(VoiceListener callback, InputStream inputStream) {
        if (callback != null) {
            callback.onResponse(inputStream);
        }
    }

    private void fireOnCancel(VoiceListener callback) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void fireOnSuccess(VoiceListener callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * eventStatus changes only when a callback is present, so a request started with a null
     * listener leaves the status unchanged.
     */
    private void fireOnAsrEventStatus(VoiceListener callback, AsrEventStatus status) {
        if (callback != null) {
            eventStatus = status;
            callback.onEventStatus(status);
        }
    }

    private void fireOnFailed(VoiceListener callback, DcsErrorCode dcsError) {
        if (callback != null) {
            callback.onFailed(dcsError);
        }
    }

    private void fireOnAsrResult(VoiceListener callback, JSONObject result, boolean isFinalResult) {
        if (callback != null) {
            callback.onResult(result, isFinalResult);
        }
    }

    private void fireOnUpdateVolume(VoiceListener callback, int volume, int volumePercent) {
        if (callback != null) {
            callback.onVolume(volume, volumePercent);
        }
    }

    private void fireOnVoiceError(VoiceListener callback, int error, int subError) {
        if (callback != null) {
            callback.onVoiceError(error, subError);
        }
    }

    /**
     * The buffer is null when a request produced no data, hence the check.
     */
    private void closeOutputStream(SafeBuffer buffer) {
        if (buffer != null) {
            buffer.closeOutputStream();
        }
    }

    private void closeInputStream(SafeBuffer buffer) {
        if (buffer != null) {
            buffer.closeInputStream();
        }
    }

    /**
     * Callers receive onResponse on a readExecutor thread and onResult on the result executor (or
     * the engine thread for a direct final result); the other callbacks run on the thread that
     * calls onEvent.
     */
    public interface VoiceListener {
        void onResponse(InputStream inputStream);

        void onFailed(DcsErrorCode dcsError);

        void onEventStatus(AsrEventStatus status);

        void onResult(JSONObject result, boolean isFinalResult);

        void onVolume(int volume, int volumePercent);

        void onVoiceError(int error, int subError);

        void onSuccess();

        void onCancel();
    }

    /**
     * No-op implementation so callers override only the callbacks they need.
     */
    public static class VoiceRequestAdapter implements VoiceListener {
        @Override
        public void onResponse(InputStream inputStream) {
        }

        @Override
        public void onFailed(DcsErrorCode dcsError) {
        }

        @Override
        public void onEventStatus(AsrEventStatus status) {
        }

        @Override
        public void onResult(JSONObject result, boolean isFinalResult) {

        }

        @Override
        public void onVolume(int volume, int volumePercent) {
        }

        @Override
        public void onVoiceError(int error, int subError) {
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * ASR-only variant: a non-zero error or sub_error triggers onVoiceError, and any error other
     * than 0 or -3005 also triggers onFailed with the "desc" text. There is no state flag, because
     * this mode does not report onSuccess.
     */
    private void handleAsrError(VoiceListener callback, String resultText) {
        if (TextUtils.isEmpty(resultText)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(resultText);
            int error = json.optInt("error");
            int subError = json.optInt("sub_error");
            if (error != 0 || subError != 0) {
                LogUtil.jsonC(TAG, resultText);
                fireOnVoiceError(callback, error, subError);
            }
            if (error != 0 && error != -3005) {
                String descKey = "desc";
                String descValue = json.optString(descKey, "");
                fireOnFailed(callback, new DcsErrorCode(DcsErrorCode.VOICE_REQUEST_EXCEPTION, subError,
                        descValue, resultText));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as the String variant, but also sets failed so asr.exit skips onSuccess; empty
     * finish text means no error was recorded.
     */
    private void handleAsrError(VoiceListener callback, RequestState requestState) {
        String resultText = requestState.resultText;
        if (TextUtils.isEmpty(resultText)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(resultText);
            int error = json.optInt("error");
            int subError = json.optInt("sub_error");
            if (error != 0 || subError != 0) {
                LogUtil.jsonCF(TAG, resultText);
                fireOnVoiceError(callback, error, subError);
            }
            if (error != 0 && error != -3005) {
                requestState.failed = true;
                String descKey = "desc";
                String descValue = json.optString(descKey, "");
                fireOnFailed(callback, new DcsErrorCode(DcsErrorCode.VOICE_REQUEST_EXCEPTION, subError,
                        descValue, resultText));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies each pending end/cancel callback once with true and clears it, so a later exit does
     * not notify it again.
     */
    private void handleAsrExit() {
        if (cancelVoiceRequestListener != null) {
            cancelVoiceRequestListener.onFinished(true);
            cancelVoiceRequestListener = null;
        }
        if (endVoiceRequestListener != null) {
            endVoiceRequestListener.onFinished(true);
            endVoiceRequestListener = null;
        }
    }

}
