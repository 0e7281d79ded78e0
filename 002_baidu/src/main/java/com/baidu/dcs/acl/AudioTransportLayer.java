/*
 * Connects voice requests to the speech SDK and turns its callbacks into IAudioTransportListener
 * calls. beginVoiceRequest stores the request and audio streams in static fields, which the SDK
 * reaches through the "#...getRequestStream()" and "#...getAudioDataStream()" strings in its
 * parameters, and then starts recognition with one of two reused listeners. DcsAsrListener reports
 * status, volume and errors, and pipes payload bytes through a writer task on writeExecutor into a
 * SafeBuffer whose input side a reader task on readExecutor passes to onResponse.
 * AsrResultListener (the asrOnly case) queues recognition JSON and delivers it on its own pool.
 * postEvent sends an event stream with a new DcsEventListener each time. eventStatus decides
 * whether begin, end and cancel may act, and isRelease stops event handling and every worker loop.
 */
package com.baidu.dcs.acl;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.config.OneshotSwitch;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.componentapi.AclErrorCode;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.ImportantInfoUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SafeBuffer;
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
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频传输层
 */
public class AudioTransportLayer {

    public static final String TAG = "AudioTransportLayer";
    /**
     * Runs the fireResponse tasks, each handing one response buffer's input stream to the
     * listener; it has 10 fixed threads.
     */
    protected ExecutorService readExecutor;
    /**
     * Runs the writer loops in handleDcsData, one per LocalData, each copying queued byte chunks
     * into that LocalData's SafeBuffer.
     */
    protected ExecutorService writeExecutor;
    /**
     * Read again on every request; if the provider has been collected, getDefaultAsrParam returns
     * an empty map and beginVoiceRequest treats longSpeech and asrOnly as false.
     */
    private WeakReference<SdkConfigProvider> sdkConfigProvider;
    /**
     * Last status passed to a listener by fireOnAsrEventStatus. EXIT means no recognition is
     * running, and it is the only state in which beginVoiceRequest proceeds.
     */
    private volatile AsrEventStatus eventStatus;
    /**
     * Set once by release and never cleared; after that all three listeners drop incoming events
     * and the worker loops stop at their next poll.
     */
    private volatile boolean isRelease;
    /**
     * Incremented each time a DcsEventListener is built, so every instance gets its own number.
     */
    private volatile int num;
    /**
     * Pending end or cancel callbacks, kept until asr.exit makes handleAsrExit call them with true
     * and clear them.
     */
    private IAclVoiceRequestListener cancelVoiceRequestListener;
    private IAclVoiceRequestListener endVoiceRequestListener;
    /**
     * Static so the SDK can fetch them through the static getters; each new beginVoiceRequest
     * closes the previous pair before replacing it.
     */
    private static InputStream requestStream;
    private static InputStream audioDataStream;
    /**
     * Both listeners are created on first use and then reset and reused for later requests, not
     * rebuilt.
     */
    private DcsAsrListener asrEventListener;
    private AsrResultListener asrResultListener;
    /**
     * Becomes true only once the header has really been sent, so a failed attempt is retried
     * later.
     */
    private volatile boolean isHeaderSeted;

    /**
     * Starts idle (EXIT) so the first beginVoiceRequest is accepted, and tries to set the post
     * header at once; if the device ID or token is not yet available, postEvent tries again.
     */
    public AudioTransportLayer(SdkConfigProvider provider) {
        this.sdkConfigProvider = new WeakReference<>(provider);
        eventStatus = AsrEventStatus.EXIT;
        writeExecutor = Executors.newFixedThreadPool(10);
        readExecutor = Executors.newFixedThreadPool(10);
        setPostEventHeadIfNeed();
    }

    /**
     * return ACL 的语音请求数据流。
     *
     * @return
     */
    public static InputStream getRequestStream() {
        // Static because the SDK finds the stream through the
        // "#com.baidu.dcs.acl.AudioTransportLayer.getRequestStream()" string placed in the ASR
        // parameters, not through an instance.
        LogUtil.dc(TAG, "getRequestStream");
        return requestStream;
    }

    /**
     * return ACL 的音频数据流。
     *
     * @return
     */
    public static InputStream getAudioDataStream() {
        LogUtil.dc(TAG, "getAudioDataStream");
        return audioDataStream;
    }

    /**
     * close writeExecutor and readExecutor<br>
     * close all stream<br>
     * close event
     */
    public void release() {
        // Set first so that events arriving while the rest of the teardown runs are ignored and
        // the writer and result loops leave at their next 100 ms poll.
        isRelease = true;
        closeAudioDataStream();
        CommonUtil.closeQuietly(requestStream);
        // With a null listener this cancels a running recognition if eventStatus is not EXIT, and
        // otherwise does nothing more, because the audio stream is already closed.
        cancelVoiceRequest(null);
        SpeechEventManager.stopAsr();
        SpeechEventManager.destoryEventPost();
        SpeechEventManager.unregisterListener();
        // shutdown lets already queued reader and writer tasks finish but takes no new ones; any
        // later fireResponse or handleDcsData would be rejected by the pool.
        writeExecutor.shutdown();
        readExecutor.shutdown();
        AsrParam.ASR_DECODER = 0;
        // Present only if an asrOnly request has run; its own 5-thread pool is shut down here.
        if (asrResultListener != null) {
            asrResultListener.release();
        }
        LogUtil.dc(TAG, "release");
    }

    /**
     * 当设备ID和accessToken都可用时，设置一次 post header。
     */
    private void setPostEventHeadIfNeed() {
        // Sends the header at most once for the whole object.
        if (isHeaderSeted) {
            return;
        }
        String deviceId = CommonUtil.getDeviceUniqueID();
        String accessToken = HttpConfig.getAccessToken();
        // When either value is empty it returns without setting the flag, so the next call (from
        // postEvent) tries again.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        isHeaderSeted = true;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", HttpConfig.getUserAgent());
        headers.put("dueros-device-id", deviceId);
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("from", "dumi");
        SpeechEventManager.setPostEventHeader(headers);
    }

    /**
     * Sets the field to null after closing, so repeated calls from begin, cancel, asr.exit and
     * release are harmless.
     */
    private void closeAudioDataStream() {
        if (audioDataStream != null) {
            CommonUtil.closeQuietly(audioDataStream);
            audioDataStream = null;
        }
    }

    /**
     * close outputStream
     *
     * @param responseBuffer
     */
    private void closeOutputStream(SafeBuffer responseBuffer) {
        if (responseBuffer != null) {
            responseBuffer.closeOutputStream();
        }
    }

    /**
     * close inputStream
     *
     * @param responseBuffer
     */
    private void closeInputStream(SafeBuffer responseBuffer) {
        if (responseBuffer != null) {
            responseBuffer.closeInputStream();
        }
    }

    /**
     * 加载语音请求及音频数据数据流
     *
     * @param requestStream       语音请求数据流
     * @param audioDataStream     音频数据流
     * @param responseListener    语音响应对象
     */
    public void beginVoiceRequest(InputStream requestStream, InputStream audioDataStream, boolean clientVad,
                                  IAudioTransportListener responseListener) {
        // The previous request and audio streams are closed before the status check, so they are
        // closed even when this call is then rejected.
        LogUtil.ic(TAG, "beginVoiceRequest");
        closeAudioDataStream();
        CommonUtil.closeQuietly(AudioTransportLayer.requestStream);
        // A request that has not yet reached EXIT blocks a new one: the caller gets onFailed with
        // AclErrorCode(103, 1, ...) and subError 1, and the new streams are not stored or started.
        if (eventStatus != AsrEventStatus.EXIT) {
            if (responseListener != null) {
                AclErrorCode errorCode = new AclErrorCode(103, 1, "last asr not exit");
                errorCode.subError = 1;
                responseListener.onFailed(errorCode);
            }
            LogUtil.wc(TAG, "acl not exit return !!");
            return;
        }
        // Assigned through this but the fields are static, so the values are shared by every
        // instance and read by the SDK through the static getters.
        this.requestStream = requestStream;
        this.audioDataStream = audioDataStream;
        HashMap<String, Object> asrParams = getDefaultAsrParam();
        // These values are method references in string form that the SDK resolves to the static
        // getters, so the streams must be stored before startAsr runs.
        asrParams.put("dcs_data", "#com.baidu.dcs.acl.AudioTransportLayer.getRequestStream()");
        asrParams.put("infile", "#com.baidu.dcs.acl.AudioTransportLayer.getAudioDataStream()");
        asrParams.put(SpeechConstant.ENABLE_EARLY_RETURN, clientVad);
        asrParams.put("accept-audio-volume", true);
        // Oneshot mode always uses "touch"; otherwise clientVad picks "dnn" (true) or "touch"
        // (false). For example, isOneshot false with clientVad true gives "dnn".
        if (OneshotSwitch.isOneshot) {
            asrParams.put("vad", "touch");
        } else {
            asrParams.put("vad", clientVad ? "dnn" : "touch");
        }

        // Defaults used when the weak reference to the provider has been cleared.
        boolean longSpeech = false;
        boolean asrOnly = false;

        SdkConfigProvider provider = sdkConfigProvider.get();
        if (provider != null) {
            longSpeech = provider.longSpeech();
            asrOnly = provider.asrOnly();
        }

        LogUtil.dc(TAG, "asrOnly: " + asrOnly + " longSpeech: " + longSpeech);

        // Only long-speech requests get an endpoint timeout of 0; others keep whatever
        // getDefaultAsrParam supplies.
        if (longSpeech) {
            asrParams.put("vad.endpoint-timeout", 0);
        }
        LogUtil.dc(TAG, "asrParams: " + asrParams.toString());
        // Moves eventStatus off EXIT before recognition starts, so another begin before asr.exit
        // is rejected. With a null responseListener the status is not updated and stays EXIT.
        fireOnAsrEventStatus(responseListener, AsrEventStatus.PREPARE);
        Context context = SystemServiceManager.getAppContext();
        // getAsrEventListener picks the listener type from asrOnly, so the same request can
        // deliver either byte responses (DcsAsrListener) or JSON results (AsrResultListener).
        SpeechEventManager.startAsr(context, asrParams, getAsrEventListener(responseListener, asrOnly, longSpeech));
    }

    /**
     * 获取对应的asrEventListener
     *
     * @param responseListener
     * @param asrOnly
     * @param longSpeech
     * @return
     */
    private EventListener getAsrEventListener(IAudioTransportListener responseListener, boolean asrOnly,
                                              boolean longSpeech) {
        // asrOnly requests use AsrResultListener, which receives longSpeech to decide which finish
        // event ends the request.
        if (asrOnly) {
            if (asrResultListener == null) {
                asrResultListener = new AsrResultListener(responseListener);
            }
            asrResultListener.reset(responseListener, longSpeech);
            return asrResultListener;
        }

        // reset swaps in the new responseListener and a fresh LocalData, marking the old LocalData
        // ended so a writer still draining it stops once its queue is empty.
        if (asrEventListener == null) {
            asrEventListener = new DcsAsrListener(responseListener);
        }
        asrEventListener.reset(responseListener);
        return asrEventListener;
    }

    /**
     * 结束语音请求<br>
     * 调用 {@link com.baidu.speech.asr.SpeechEventManager#stopAsr()}.
     *
     * @param endVoiceRequestListener
     */
    public void endVoiceRequest(IAclVoiceRequestListener endVoiceRequestListener) {
        // When nothing is running it answers onSucceed(false) at once; otherwise onSucceed(true)
        // comes later from handleAsrExit on asr.exit.
        LogUtil.ic(TAG, "endVoiceRequest, eventStatus: " + eventStatus);
        if (eventStatus == AsrEventStatus.EXIT) {
            if (endVoiceRequestListener != null) {
                endVoiceRequestListener.onSucceed(false);
            }
            return;
        }
        // Replaces any earlier pending end listener, which then is never called.
        this.endVoiceRequestListener = endVoiceRequestListener;
        LogUtil.dcf(TAG, "endVoiceRequest, SpeechEventManager.stopAsr()");
        SpeechEventManager.stopAsr();
    }

    /**
     * 取消语音请求<br>
     * 调用 {@link com.baidu.speech.asr.SpeechEventManager#cancelAsr()}.
     *
     * @param cancelVoiceRequestListener
     */
    public void cancelVoiceRequest(IAclVoiceRequestListener cancelVoiceRequestListener) {
        // The audio input is closed even when no recognition is running.
        LogUtil.ic(TAG, "cancelVoiceRequest, eventStatus: " + eventStatus);
        closeAudioDataStream();
        // Same pattern as endVoiceRequest: false immediately when idle, true on asr.exit once the
        // cancel has gone through.
        if (eventStatus == AsrEventStatus.EXIT) {
            if (cancelVoiceRequestListener != null) {
                cancelVoiceRequestListener.onSucceed(false);
            }
            return;
        }
        LogUtil.dcf(TAG, "cancelVoiceRequest, SpeechEventManager.cancelAsr()");
        this.cancelVoiceRequestListener = cancelVoiceRequestListener;
        SpeechEventManager.cancelAsr();
    }

    /**
     * 提交事件数据流<br>
     * 调用 {@link com.baidu.speech.asr.SpeechEventManager#startEventStreamPostSync(Context, Map, InputStream,
     * EventListener)}
     *
     * @param requestStream
     * @param responseListener
     */
    public void postEvent(InputStream requestStream, IAudioTransportListener responseListener) {
        // A new listener per call gives each post its own LocalData and buffer, so overlapping
        // posts do not share response data.
        EventListener eventListener = new DcsEventListener(responseListener);
        HashMap<String, Object> postEventParams = getDefaultAsrParam();
        // Adds the event URL to the same default parameter set used for recognition.
        postEventParams.put("decoder-server.url", HttpConfig.getACLEventUrl());
        Context context = SystemServiceManager.getAppContext();
        // Retries the header here because the device ID or token may not have been available when
        // the constructor ran.
        setPostEventHeadIfNeed();
        // The call is named Sync; responses come back through DcsEventListener as dcs.partial
        // events.
        SpeechEventManager.startEventStreamPostSync(context, postEventParams, requestStream, eventListener);
    }

    /**
     * 获取默认的ASR请求参数
     *
     * @return
     */
    private HashMap<String, Object> getDefaultAsrParam() {
        // Proxy and compression are mapped before being passed to AsrParam: a missing proxy gives
        // a null IP and port 0, and compressPCM true gives 2, otherwise 1.
        SdkConfigProvider provider = sdkConfigProvider.get();
        if (provider != null) {
            HttpProxy httpProxy = provider.httpProxy();
            return AsrParam.getAsrParam(provider.pid(), provider.clientId(),
                    (httpProxy != null) ? httpProxy.proxyIp : null,
                    (httpProxy != null) ? httpProxy.proxyPort : 0,
                    provider.compressPCM() ? 2 : 1, provider.asrOnly(), provider.appKey());
        }
        // Empty map when the provider is gone, so callers still get a map they can add their own
        // keys to.
        return new HashMap<>();
    }

    /**
     * invoke {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onResponse(InputStream)} <br>
     * onResponse: 数据流, 以二进制流的方式返回
     *
     * @param audioTransportListener
     * @param inputStream            数据流, 以二进制流的方式返回
     */
    private void fireOnResponse(IAudioTransportListener audioTransportListener, InputStream inputStream) {
        // The fire helpers share this pattern: a null listener makes the call a no-op.
        if (audioTransportListener != null) {
            audioTransportListener.onResponse(inputStream);
        }
    }

    /**
     * invoke {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onAsrEventStatus(AsrEventStatus)}
     * <br>
     * onAsrEventStatus: 调用IAudioTransportListener的onAsrEventStatus
     *
     * @param audioTransportListener
     * @param asrEventStatus         事件状态 {@link AsrEventStatus}
     */
    private void fireOnAsrEventStatus(IAudioTransportListener audioTransportListener, AsrEventStatus asrEventStatus) {
        // The status is recorded only when a listener exists, so eventStatus reflects only
        // statuses that were actually reported.
        if (audioTransportListener != null) {
            this.eventStatus = asrEventStatus;
            audioTransportListener.onAsrEventStatus(asrEventStatus);
        }
    }

    /**
     * invoke {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onFailed(AclErrorCode)}<br>
     * onFailed: 错误码
     *
     * @param audioTransportListener
     * @param aclErrorCode           错误码
     */
    private void fireOnFailed(IAudioTransportListener audioTransportListener, AclErrorCode aclErrorCode) {
        if (audioTransportListener != null) {
            audioTransportListener.onFailed(aclErrorCode);
        }
    }

    /**
     * invoke {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onAsrResult(JSONObject, boolean)}<br>
     * jsonObject: Json格式的识别结果<br>
     * isFinish: 是否结束
     *
     * @param audioTransportListener
     * @param asrObject
     * @param isFinished
     */
    private void fireOnAsrResult(IAudioTransportListener audioTransportListener, JSONObject asrObject,
                                 boolean isFinished) {
        if (audioTransportListener != null) {
            audioTransportListener.onAsrResult(asrObject, isFinished);
        }
    }

    /**
     * invoke
     * {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onUpdateVolume(int, int)}<br>
     * volume: 音量<br>
     * percent: 音量百分比<br>
     *
     * @param audioTransportListener
     * @param volume
     * @param percent
     */
    private void fireOnUpdateVolume(IAudioTransportListener audioTransportListener, int volume, int percent) {
        if (audioTransportListener != null) {
            audioTransportListener.onUpdateVolume(volume, percent);
        }
    }

    /**
     * 错误码; {@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onVoiceError(int, int)}<br>
     * error: 错误码<br>
     * subError: 详细错误码
     *
     * @param audioTransportListener
     * @param error
     * @param subError
     */
    private void fireOnVoiceError(IAudioTransportListener audioTransportListener, int error, int subError) {
        if (audioTransportListener != null) {
            audioTransportListener.onVoiceError(error, subError);
        }
    }

    /**
     * 处理ASR返回的异常，并调用{@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onFailed(AclErrorCode)}
     * 或者{@link com.baidu.dcs.acl.AudioTransportLayer.IAudioTransportListener#onVoiceError(int, int)}
     *
     * @param responseListener
     * @param params
     */
    private void handleAsrError(IAudioTransportListener responseListener, String params) {
        // Empty params produce no callback at all.
        if (TextUtils.isEmpty(params)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Missing keys read as 0, so a finish payload with no error fields counts as success.
            int error = jsonObject.optInt("error");
            int subError = jsonObject.optInt("sub_error");
            // error 或 sub_error 非0
            if (error != 0 || subError != 0) {
                LogUtil.jsonCF(TAG, params);
                fireOnVoiceError(responseListener, error, subError);
            }
            // Codes 0 and -3005 stop after onVoiceError. For example, error 0 with sub_error 5
            // gives onVoiceError(0, 5) and no onFailed.
            if (error == 0 || error == -3005) {
                return;
            }

            String errorDesc = jsonObject.optString("desc", "");
            // Maps the error to the first AclErrorCode argument: 1 or 2 give 100; 3, 5, 6, 8, 9
            // give 101; -4 gives 103; other negatives give 102; other positives give 103. For
            // example, error -7 gives 102 and error 4 gives 103.
            switch (error) {
                case 1:
                case 2:
                    AclErrorCode errorCode = new AclErrorCode(100,
                            error, errorDesc);
                    errorCode.subError = subError;
                    fireOnFailed(responseListener, errorCode);
                    break;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                    errorCode = new AclErrorCode(101, error, errorDesc);
                    errorCode.subError = subError;
                    fireOnFailed(responseListener, errorCode);
                    break;
                default:
                    if (error == -4) {
                        errorCode = new AclErrorCode(103, error, errorDesc);
                        errorCode.subError = subError;
                        fireOnFailed(responseListener, errorCode);
                    } else if (error < 0) {
                        errorCode = new AclErrorCode(102, error, errorDesc);
                        errorCode.subError = subError;
                        fireOnFailed(responseListener, errorCode);
                    } else {
                        errorCode = new AclErrorCode(103, error, errorDesc);
                        errorCode.subError = subError;
                        fireOnFailed(responseListener, errorCode);
                    }

            }
        } catch (JSONException e) {
            // Malformed JSON is only printed; the listener gets no error callback.
            e.printStackTrace();
        }
    }

    /**
     * 处理ASR返回完成事件，并调用{@link IAclVoiceRequestListener#onSucceed(boolean)}
     */
    private void handleAsrExit() {
        // Called on asr.exit by both listener types; each pending listener is cleared after the
        // call so it is answered only once.
        if (cancelVoiceRequestListener != null) {
            cancelVoiceRequestListener.onSucceed(true);
            cancelVoiceRequestListener = null;
        }
        if (endVoiceRequestListener != null) {
            endVoiceRequestListener.onSucceed(true);
            endVoiceRequestListener = null;
        }
    }

    /**
     * 语音响应的回调接口
     */
    public interface IAudioTransportListener {
        /**
         * onResponse: 数据流, 以二进制流的方式返回
         *
         * @param dcsStream
         */
        void onResponse(InputStream dcsStream);

        /**
         * 错误回调 {@link AclErrorCode}
         *
         * @param dcsError
         */
        void onFailed(AclErrorCode dcsError);

        /**
         * {@link AsrEventStatus#PREPARE
         * READY
         * BEGIN
         * PARTIAL
         * END
         * FINISH
         * CANCEL
         * EXIT}
         *
         * @param asrEvent
         */
        void onAsrEventStatus(AsrEventStatus asrEvent);

        /**
         * 识别结果
         *
         * @param jsonObject
         * @param isFinish
         */
        void onAsrResult(JSONObject jsonObject, boolean isFinish);

        /**
         * 音量及音量百分比
         *
         * @param volume
         * @param percent
         */
        void onUpdateVolume(int volume, int percent);

        /**
         * 错误码
         *
         * @param error    错误码
         * @param subError 子错误码
         */
        void onVoiceError(int error, int subError);
    }


    /**
     * 语音响应的简单实现，可以继承这个类，防止回调事件的冗余
     */
    public static class SimpleAudioTransportListener implements IAudioTransportListener {

        /**
         * Does nothing with the stream; an override that wants the data must read it inside this
         * call, because fireResponse closes the buffer's input side as soon as onResponse returns.
         */
        @Override
        public void onResponse(InputStream dcsStream) {

        }

        @Override
        public void onFailed(AclErrorCode dcsError) {

        }

        @Override
        public void onAsrEventStatus(AsrEventStatus asrEvent) {

        }

        @Override
        public void onAsrResult(JSONObject jsonObject, boolean isFinish) {

        }

        @Override
        public void onUpdateVolume(int volume, int percent) {

        }

        @Override
        public void onVoiceError(int error, int subError) {

        }
    }

    /**
     * 本地数据(DCS数据)
     * dcsDataQueue: 本地数据
     */
    private class LocalData {
        /**
         * Chunks waiting to be written into responseBuffer, fed by the event thread and drained by
         * the writer task.
         */
        final LinkedBlockingDeque<byte[]> dcsDataQueue;
        /**
         * Set when no more chunks will come; the writer stops once this is true and the queue is
         * empty.
         */
        volatile boolean isEndData = false;
        /**
         * True until a writer task has been started for this LocalData, so at most one writer runs
         * per instance.
         */
        volatile boolean runOnce;
        /**
         * Created lazily by the writer on the first chunk, sized by getBufferSize.
         */
        SafeBuffer responseBuffer;

        public LocalData() {
            runOnce = true;
            dcsDataQueue = new LinkedBlockingDeque<>();
        }

        /**
         * Marks the data ended and drops queued chunks, so a running writer exits on its next
         * check without writing them.
         */
        public void reset() {
            isEndData = true;
            dcsDataQueue.clear();
        }
    }

    /**
     * ASR 与DCS 事件回调监听
     * {@link com.baidu.dcs.acl.AudioTransportLayer.BaseEventListener#fireResponse()}
     */
    private abstract class BaseEventListener implements EventListener {
        protected IAudioTransportListener responseListener;
        /**
         * Replaced on every reset; tasks keep their own captured reference to it.
         */
        protected LocalData localData = new LocalData();

        public BaseEventListener(IAudioTransportListener responseListener) {
            this.responseListener = responseListener;
        }

        /**
         * Old LocalData is ended before being replaced, so each request's bytes go only to its own
         * buffer.
         */
        public void reset(IAudioTransportListener responseListener) {
            this.responseListener = responseListener;
            if (localData != null) {
                localData.reset();
            }
            localData = new LocalData();
        }

        /**
         * Starts at 8192 bytes and doubles the first chunk when it is larger. For example, a
         * 10000-byte chunk gives 20000, while an 8192-byte chunk gives 8192 because only strictly
         * larger chunks change it.
         */
        private int getBufferSize(byte[] data) {
            int defaultSize = 8192;
            if (data.length > defaultSize) {
                defaultSize = 2 * data.length;
            }
            return defaultSize;
        }

        /**
         * fireResponse<br>
         * 消息推送发送到 readExecutor 线程池执行 {@link Runnable#run()}
         */
        private void fireResponse() {
            fireResponse(localData);
        }

        private void fireResponse(LocalData data) {
            // Captured before scheduling so the task uses this LocalData's buffer even if
            // localData is replaced meanwhile.
            final SafeBuffer responseBuffer = data.responseBuffer;
            readExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (responseBuffer != null) {
                            fireOnResponse(responseListener, responseBuffer.inputStream());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after onResponse returns or throws, so the listener has to finish
                        // reading within onResponse.
                        closeInputStream(responseBuffer);
                    }
                }
            });
        }

        /**
         * handleDcsData<br>
         * 消息推送发送到 writeExecutor 线程池执行 {@link Runnable#run()}
         */
        public void handleDcsData() {
            // Only the first chunk of a LocalData starts a writer; later calls just rely on the
            // queue it is already draining.
            if (localData.runOnce) {
                localData.runOnce = false;
                // Captured so the writer keeps working on this request's data after reset installs
                // a new LocalData.
                final LocalData copyLocalData = localData;
                final LinkedBlockingDeque<byte[]> dcsDataQueue = localData.dcsDataQueue;
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                // Continues while more data may come or chunks remain; once
                                // isEndData is set and the queue is empty, the loop ends.
                                if (!copyLocalData.isEndData || dcsDataQueue.size() > 0) {
                                    // The 100 ms timeout wakes the loop regularly so isEndData and
                                    // isRelease are rechecked even when no data arrives.
                                    byte[] data = dcsDataQueue.pollFirst(100, TimeUnit.MILLISECONDS);
                                    // On release the reader's input stream is closed and the loop
                                    // stops, even if chunks remain in the queue.
                                    if (isRelease) {
                                        if (copyLocalData.responseBuffer != null) {
                                            CommonUtil.closeQuietly(copyLocalData.responseBuffer.inputStream());
                                        }
                                        LogUtil.wc(TAG, "writeExecutor is isRelease!");
                                        break;
                                    }
                                    if (data == null) {
                                        continue;
                                    }

                                    // The first chunk creates the buffer and schedules the reader
                                    // right away, so the listener can read while the writer keeps
                                    // writing later chunks.
                                    if (copyLocalData.responseBuffer == null) {
                                        copyLocalData.responseBuffer = new SafeBuffer(getBufferSize(data));
                                        fireResponse(copyLocalData);
                                    }
                                    // isRelease is checked again because release may have happened
                                    // between the poll and this write.
                                    if (!isRelease) {
                                        copyLocalData.responseBuffer.outputStream().write(data);
                                        copyLocalData.responseBuffer.outputStream().flush();
                                    } else {
                                        CommonUtil.closeQuietly(copyLocalData.responseBuffer.inputStream());
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogUtil.wc(TAG, "InterruptedException，" + e);
                            // Interruption or a write failure closes the write side and ends the
                            // task.
                            closeOutputStream(copyLocalData.responseBuffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogUtil.wc(TAG, "ioException，" + e);
                            closeOutputStream(copyLocalData.responseBuffer);
                        }
                        // The write side is closed after every exit from the loop, including the
                        // normal end.
                        closeOutputStream(copyLocalData.responseBuffer);
                    }
                });
            }
        }
    }

    /**
     * DCS Asr事件监听
     * {@link #handleEvent(String, String, byte[])}
     */
    private final class DcsAsrListener extends BaseEventListener {

        DcsAsrListener(IAudioTransportListener responseListener) {
            super(responseListener);
        }

        @Override
        public void onEvent(final String name, final String params, final byte[] bytes,
                            int offset, int length) {
            // After release no event is handled, so no status or callback reaches the listener.
            if (isRelease) {
                return;
            }
            handleEvent(name, params, bytes);
        }

        /**
         * {@link #fireOnAsrResult(IAudioTransportListener, JSONObject, boolean)}
         * <br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #handleAsrError(IAudioTransportListener, String)}<br>
         * {@link #fireOnAsrResult(IAudioTransportListener, JSONObject, boolean)}
         * <br>
         * {@link #closeAudioDataStream()}<br>
         * {@link #fireOnUpdateVolume(IAudioTransportListener, int, int)}
         * <br>
         *
         * @param name
         * @param params
         * @param bytes
         */
        private void handleEvent(String name, String params, byte[] bytes) {
            // Each name is tested with its own if, not else-if; an event name matches one branch
            // at most, but every check is evaluated.
            if (name.equals("asr.ready")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.READY);
            }

            // Records the session value from params with the "sn" key.
            if (name.equals("asr.sn")) {
                LogUtil.dc("handleEvent: ACL-SN: " + params);
                ImportantInfoUtil.getInstance().addMessage("sn", params);
            }

            if (name.equals("asr.begin")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.BEGIN);
            }
            if (name.equals("asr.end")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.END);
                // Records the moment recognition reports asr.end.
                ImportantInfoUtil.getInstance().addMessage("asr_end", System.currentTimeMillis());
            }
            if (name.equals("asr.partial")) {
                // PARTIAL is reported for every partial event, before its params are parsed.
                fireOnAsrEventStatus(responseListener, AsrEventStatus.PARTIAL);
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // Only "third_result" partials with non-null bytes carry response payload;
                    // those bytes are queued and a writer is started if none is running yet.
                    if (TextUtils.equals(jsonObject.optString("result_type"), "third_result")
                            && bytes != null) {
                        localData.dcsDataQueue.add(bytes);
                        handleDcsData();
                    }
                    String resultType = jsonObject.optString("result_type");
                    // A "final_result" partial only records a time stamp; its text is not
                    // forwarded by this listener.
                    if ("final_result".equals(resultType)) {
                        ImportantInfoUtil.getInstance().addMessage("asr_final_result", System.currentTimeMillis());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (name.equals("asr.finish")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.FINISH);
                // FINISH is reported before the error check, so listeners see FINISH first and
                // then any onVoiceError or onFailed.
                handleAsrError(responseListener, params);
            }
            if (name.equals("asr.cancel")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.CANCEL);
            }
            if (name.equals("asr.error")) {
                LogUtil.ec(TAG, "handleEvent: " + name + " params " + params);
            }

            if (name.equals("asr.exit")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);

                // Marks the data ended first so the writer finishes its remaining chunks and
                // stops; reporting EXIT then lets a new beginVoiceRequest proceed.
                localData.isEndData = true;
                fireOnAsrEventStatus(responseListener, AsrEventStatus.EXIT);
                // Answers a pending end or cancel request with true, then the audio input is
                // closed.
                handleAsrExit();

                closeAudioDataStream();
            }

            if (name.equals("asr.volume")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // getInt throws when a key is missing, so the whole volume update is skipped
                    // in that case.
                    int volume = jsonObject.getInt("volume");
                    int percent = jsonObject.getInt("volume-percent");
                    fireOnUpdateVolume(responseListener, volume, percent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Dcs事件监听
     * {@link #handleEvent(String, String, byte[], int)}
     */
    private class DcsEventListener extends BaseEventListener {
        /**
         * Taken from the shared counter at construction: the first DcsEventListener gets 1, the
         * next 2, and so on.
         */
        private int count = ++num;

        DcsEventListener(IAudioTransportListener responseListener) {
            super(responseListener);
        }

        @Override
        public void onEvent(final String name, final String params, final byte[] bytes,
                            int offset, int length) {
            // Ignores events after release, like the other listeners.
            if (isRelease) {
                return;
            }
            handleEvent(name, params, bytes, count);
        }

        /**
         * {@link #handleDcsData()}<br>
         * {@link #responseListener}
         *
         * @param name
         * @param params
         * @param bytes
         * @param count
         */
        private void handleEvent(final String name, final String params, final byte[] bytes, final int count) {

            // Only dcs.partial events are handled; every other name is ignored.
            if (name.equals("dcs.partial")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // A missing errorCode reads as -1 and goes down the failure path.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        boolean isEnd = jsonObject.optBoolean("isEnd", false);

                        // A chunk with isEnd false is queued; an isEnd true event only marks the
                        // end, so any bytes it carries are not queued.
                        if (!isEnd) {
                            if (bytes != null) {
                                localData.dcsDataQueue.add(bytes);
                                handleDcsData();
                            }
                        } else {
                            localData.isEndData = true;
                        }
                    } else {
                        // On a non-zero code the stream is ended and onFailed gets AclErrorCode
                        // 103 with the server's code and the full JSON text.
                        localData.isEndData = true;
                        if (responseListener != null) {
                            responseListener.onFailed(new AclErrorCode(103,
                                    errorCode, jsonObject.toString()));
                        }
                    }
                } catch (JSONException e) {
                    // Unparseable params also end the stream so the writer does not wait forever.
                    localData.isEndData = true;
                    LogUtil.ecf(TAG, "DcsEventListener handleEvent JSONException,", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ASR请求事件监听
     * {@link AsrResultListener#handleEvent(String, String, byte[])}
     */
    private class AsrResultListener implements EventListener {
        /**
         * Recognition JSON objects waiting to be delivered by the delivery task.
         */
        private LinkedBlockingDeque<JSONObject> asrResultQueue;
        private ExecutorService asrResultExecutor;
        /**
         * Set on asr.exit; the delivery task stops once this is true and the queue is empty.
         */
        private volatile boolean isEndData;
        /**
         * True until the delivery task has been started for the current request.
         */
        private volatile boolean runOnce;
        private boolean longSpeech;
        protected IAudioTransportListener responseListener;

        AsrResultListener(IAudioTransportListener responseListener) {
            this.responseListener = responseListener;
            asrResultQueue = new LinkedBlockingDeque<>();
            // This listener has its own 5-thread pool, shut down only by release.
            asrResultExecutor = Executors.newFixedThreadPool(5);
            isEndData = false;
            runOnce = true;
        }

        /**
         * Prepares for the next request: drops leftover results, clears the end flag and allows a
         * new delivery task.
         */
        public void reset(IAudioTransportListener responseListener, boolean longSpeech) {
            this.responseListener = responseListener;
            this.longSpeech = longSpeech;
            asrResultQueue.clear();
            isEndData = false;
            runOnce = true;
        }

        /**
         * Shuts the pool down once and clears queued results; release in the outer class calls it.
         */
        public void release() {
            if (!asrResultExecutor.isShutdown()) {
                asrResultExecutor.shutdown();
            }
            if (asrResultQueue != null) {
                asrResultQueue.clear();
            }
            isEndData = false;
        }

        @Override
        public void onEvent(final String name, final String params, final byte[] bytes,
                            int offset, int length) {
            // Ignores events after release.
            if (isRelease) {
                return;
            }
            handleEvent(name, params, bytes);
        }

        /**
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #fireOnAsrResult(IAudioTransportListener, JSONObject, boolean)}<br>
         * {@link #handleAsrData()}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #handleAsrError(IAudioTransportListener, String)}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #handleAsrError(IAudioTransportListener, String)}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #handleAsrError(IAudioTransportListener, String)}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #fireOnAsrResult(IAudioTransportListener, JSONObject, boolean)}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #fireOnAsrEventStatus(IAudioTransportListener, AsrEventStatus)}<br>
         * {@link #fireOnAsrResult(IAudioTransportListener, JSONObject, boolean)}<br>
         *
         * @param name
         * @param params
         * @param bytes
         */
        private void handleEvent(String name, String params, byte[] bytes) {
            // Only logged here; the result path does not record it.
            if (name.equals("asr.sn")) {
                LogUtil.dc("handleEvent: ACL-SN: " + params);
            }

            if (name.equals("asr.ready")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.READY);
            }

            if (name.equals("asr.begin")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.BEGIN);
            }
            if (name.equals("asr.end")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.END);
            }
            if (name.equals("asr.partial")) {
                // PARTIAL is reported for every partial event, whatever its content.
                fireOnAsrEventStatus(responseListener, AsrEventStatus.PARTIAL);
                try {
                    JSONObject asrObject = new JSONObject(params);
                    // Only objects with a "results_recognition" array are queued, but
                    // handleAsrData is called anyway so the delivery task starts on the first
                    // partial.
                    if (asrObject.optJSONArray("results_recognition") != null) {
                        asrResultQueue.add(asrObject);
                    }
                    handleAsrData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // With longSpeech, plain asr.finish is ignored and asr.long-speech.finish reports
            // FINISH and errors instead; without it, the reverse holds.
            if (name.equals("asr.finish")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                if (!longSpeech) {
                    fireOnAsrEventStatus(responseListener, AsrEventStatus.FINISH);
                    handleAsrError(responseListener, params);
                }
            }

            if (name.equals("asr.long-speech.finish")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                if (longSpeech) {
                    fireOnAsrEventStatus(responseListener, AsrEventStatus.FINISH);
                    handleAsrError(responseListener, params);
                }
            }
            if (name.equals("asr.error")) {
                LogUtil.ec(TAG, "handleEvent " + name + " params " + params);
            }

            if (name.equals("asr.cancel")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.CANCEL);
            }

            // Sets the end flag after reporting EXIT and answering pending end or cancel requests.
            if (name.equals("asr.exit")) {
                LogUtil.dc(TAG, "handleEvent: " + name + " params: " + params);
                fireOnAsrEventStatus(responseListener, AsrEventStatus.EXIT);
                handleAsrExit();
                isEndData = true;
                // runOnce still true means no partial started a delivery task, so the final
                // onAsrResult(null, true) is sent here; otherwise the task sends it when it stops.
                if (runOnce) {
                    fireOnAsrResult(responseListener, null, true);
                }
            }

            if (name.equals("asr.volume")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // Missing keys read as 0 here, so a volume update is still sent.
                    int volume = jsonObject.optInt("volume", 0);
                    int percent = jsonObject.optInt("volume-percent", 0);
                    fireOnUpdateVolume(responseListener, volume, percent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts one delivery task per request. It polls every 100 ms, passes each object to
         * onAsrResult with isFinished false, and stops on release or once the end flag is set and
         * the queue is empty; its finally block then always sends onAsrResult(null, true).
         */
        private void handleAsrData() {
            if (runOnce) {
                runOnce = false;
                asrResultExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                // Results queued before asr.exit are still delivered, because the
                                // loop goes on while the queue is not empty.
                                if (!isEndData || asrResultQueue.size() > 0) {
                                    JSONObject asrObject = asrResultQueue.pollFirst(100,
                                            TimeUnit.MILLISECONDS);
                                    // Returning here still runs the finally block, so the final
                                    // null result is sent even on release.
                                    if (isRelease) {
                                        return;
                                    }
                                    if (asrObject != null) {
                                        fireOnAsrResult(responseListener, asrObject, false);
                                    }
                                } else {
                                    return;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // 结束时通知 isFinished 为 true
                            fireOnAsrResult(responseListener, null, true);
                        }
                    }
                });
            }
        }
    }
}
