package com.baidu.speech.asr;

import android.content.Context;

import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.speech.EventListener;
import com.baidu.turbonet.net.TurbonetEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech library's event manager, the ACL link's way to the cloud.
 * <p>
 * Recognition ({@link #startAsr}): the params name two static getters ("#class.method()") for the
 * request stream ("dcs_data") and the audio ("infile", 16 kHz mono PCM16). The audio is read in
 * 20 ms frames: asr.ready, asr.volume every 100 ms, asr.begin at the first frame louder than
 * 40 dB; reading stops at the end of the stream, on stopAsr (once the audio already given is read),
 * or with vad "dnn" by itself (800 ms of quiet after speech, or 5 s without speech). Then asr.end;
 * with no speech heard asr.finish error 3 / 3101. Else the stand-in POSTs to "decoder-server.url" a multipart/form-data body with the
 * parts "dcs_data" (the request stream) and "audio" (the PCM), with the headers given to
 * setPostEventHeader. A 200 answer is one line of JSON {"results_recognition":[..]}, "\n", then the
 * cloud's raw HTTP/1.1 response: asr.partial final_result with those results, asr.partial
 * third_result with the raw bytes in data (8 KiB a piece), asr.finish error 0. Another status gives
 * asr.finish error 4 with the status as sub_error, a failure to post error 2 / 2000. asr.exit ends
 * the recognition; startAsr is refused (error 8, then asr.exit) until then. cancelAsr gives
 * asr.cancel and asr.exit at once and drops what would have followed.
 * <p>
 * Event post ({@link #startEventStreamPostSync}): the request stream is POSTed as it is
 * (application/octet-stream) to "decoder-server.url"; a 200 body (the raw HTTP/1.1 response) comes
 * back as dcs.partial {"errorCode":0,"isEnd":false} with the bytes in data, then {"isEnd":true};
 * another status gives {"errorCode":status,"desc":body}, a failure to post errorCode -1.
 * <p>
 * The turbonet engine is accepted with no effect: the stand-in posts with its own OkHttp client.
 */
public class SpeechEventManager {
    private static final String TAG = "SpeechEventManager";
    private static final int FRAME_BYTES = 640;
    private static final int SPEECH_DB = 40;
    private static final int END_QUIET_FRAMES = 40;
    private static final int NO_SPEECH_FRAMES = 250;
    private static final int VOLUME_FRAMES = 5;
    private static final int CHUNK_BYTES = 8 * 1024;
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS).build();
    private static final Set<Call> eventCalls =
            Collections.newSetFromMap(new ConcurrentHashMap<Call, Boolean>());
    private static volatile Map<String, String> postEventHeader = new HashMap<>();
    private static Recognition recognition;

    public static String getVersionCode() {
        return "stand-in";
    }

    public static void useExternalTurbonetEngine(boolean useExternal) {
    }

    /**
     * The network options of the library: the stand-in uses none of them.
     */
    public static Map<String, Object> getTurbonetParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("enableBaiduDns", false);
        params.put("enableQuic", false);
        params.put("enablePreconn", false);
        return params;
    }

    public static void setTurbonetEngine(TurbonetEngine engine) {
    }

    /**
     * Headers of every later post, recognition and event.
     */
    public static void setPostEventHeader(HashMap<String, String> header) {
        postEventHeader = new HashMap<>(header);
    }

    public static synchronized void startAsr(Context context, HashMap<String, Object> params,
                                             EventListener listener) {
        Recognition started = new Recognition(params, listener);
        if (recognition != null) {
            started.finish(8, 8001, "recognizer busy");
            started.exit();
            return;
        }
        recognition = started;
        executor.execute(started);
    }

    public static synchronized void stopAsr() {
        if (recognition != null) {
            recognition.stopped = true;
        }
    }

    public static synchronized void cancelAsr() {
        if (recognition != null) {
            recognition.cancel();
        }
    }

    public static synchronized void unregisterListener() {
        if (recognition != null) {
            recognition.listener = null;
        }
    }

    public static void startEventStreamPostSync(Context context, final HashMap<String, Object> params,
                                                final InputStream inputStream, final EventListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postEvent(String.valueOf(params.get("decoder-server.url")), inputStream, listener);
            }
        });
    }

    public static void destoryEventPost() {
        for (Call call : eventCalls) {
            call.cancel();
        }
    }

    private static void postEvent(String url, InputStream inputStream, EventListener listener) {
        Call call = null;
        try {
            call = client.newCall(request(url, RequestBody.create(OCTET_STREAM, readAll(inputStream))));
            eventCalls.add(call);
            Response response = call.execute();
            try {
                if (response.code() != 200) {
                    partial(listener, new JSONObject().put("errorCode", response.code())
                            .put("desc", response.body().string()), null);
                    return;
                }
                InputStream body = response.body().byteStream();
                byte[] chunk = new byte[CHUNK_BYTES];
                for (int n = body.read(chunk); n != -1; n = body.read(chunk)) {
                    partial(listener, new JSONObject().put("errorCode", 0).put("isEnd", false),
                            Arrays.copyOf(chunk, n));
                }
                partial(listener, new JSONObject().put("errorCode", 0).put("isEnd", true), null);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            LogUtil.wc(TAG, "event post failed: " + e);
            try {
                partial(listener, new JSONObject().put("errorCode", -1).put("desc", String.valueOf(e)), null);
            } catch (JSONException ignored) {
            }
        } finally {
            if (call != null) {
                eventCalls.remove(call);
            }
        }
    }

    private static void partial(EventListener listener, JSONObject params, byte[] data) {
        emit(listener, "dcs.partial", params.toString(), data);
    }

    private static void emit(EventListener listener, String name, String params, byte[] data) {
        if (com.baidu.speech.utils.LogUtil.isLogging()) {
            LogUtil.dc(TAG, name + " " + params + (data == null ? "" : " +" + data.length + " bytes"));
        }
        if (listener != null) {
            listener.onEvent(name, params, data, 0, data == null ? 0 : data.length);
        }
    }

    private static Request request(String url, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        for (Map.Entry<String, String> header : postEventHeader.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    /**
     * Calls the static getter named as "#package.Class.method()".
     */
    private static Object callGetter(Object getter) throws Exception {
        String name = String.valueOf(getter).replace("#", "").replace("()", "");
        int dot = name.lastIndexOf('.');
        Method method = Class.forName(name.substring(0, dot)).getMethod(name.substring(dot + 1));
        return method.invoke(null);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK_BYTES];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Fills the frame unless the audio ends (a closed stream ends it too); returns the bytes read.
     */
    private static int readFrame(InputStream audio, byte[] frame) {
        int length = 0;
        try {
            while (length < frame.length) {
                int n = audio.read(frame, length, frame.length - length);
                if (n < 0) {
                    break;
                }
                length += n;
            }
        } catch (IOException e) {
            LogUtil.dc(TAG, "audio closed: " + e.getMessage());
        }
        return length;
    }

    /**
     * Whether audio given before a stop is still to be read.
     */
    private static boolean available(InputStream audio) {
        try {
            return audio.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loudness of PCM16 LE samples in dB (0 for silence, about 90 at full scale).
     */
    private static int decibels(byte[] pcm, int length) {
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        if (sum == 0) {
            return 0;
        }
        return (int) Math.max(0, 20 * Math.log10(Math.sqrt((double) sum / samples)));
    }

    private static final class Recognition implements Runnable {
        private final HashMap<String, Object> params;
        volatile EventListener listener;
        volatile boolean stopped;
        private volatile boolean cancelled;
        private boolean exited;
        private volatile Call call;

        Recognition(HashMap<String, Object> params, EventListener listener) {
            this.params = params;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                InputStream requestStream = (InputStream) callGetter(params.get("dcs_data"));
                InputStream audio = (InputStream) callGetter(params.get("infile"));
                send("asr.ready", "{}", null);
                ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                boolean speech = listen(audio, "dnn".equals(params.get("vad")), pcm);
                send("asr.end", "{}", null);
                if (!speech) {
                    finish(3, 3101, "VAD detect no speech");
                } else if (!cancelled) {
                    recognize(readAll(requestStream), pcm.toByteArray());
                }
            } catch (Exception e) {
                LogUtil.wc(TAG, "recognition failed: " + e);
                finish(2, 2000, String.valueOf(e));
            } finally {
                exit();
            }
        }

        private boolean listen(InputStream audio, boolean autoEnd, ByteArrayOutputStream pcm) {
            byte[] frame = new byte[FRAME_BYTES];
            boolean speech = false;
            int frames = 0;
            int quiet = 0;
            while (!cancelled && (!stopped || available(audio))) {
                int length = readFrame(audio, frame);
                if (length == 0) {
                    break;
                }
                pcm.write(frame, 0, length);
                int db = decibels(frame, length);
                if (++frames % VOLUME_FRAMES == 0) {
                    send("asr.volume", "{\"volume\":" + db + ",\"volume-percent\":"
                            + Math.min(100, db * 100 / 90) + "}", null);
                }
                if (db > SPEECH_DB) {
                    if (!speech) {
                        speech = true;
                        send("asr.begin", "{}", null);
                    }
                    quiet = 0;
                } else if (speech) {
                    quiet++;
                }
                if (autoEnd && (speech ? quiet >= END_QUIET_FRAMES : frames >= NO_SPEECH_FRAMES)) {
                    break;
                }
            }
            return speech;
        }

        private void recognize(byte[] requestStream, byte[] pcm) throws IOException, JSONException {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("dcs_data", "dcs_data", RequestBody.create(OCTET_STREAM, requestStream))
                    .addFormDataPart("audio", "audio.pcm", RequestBody.create(OCTET_STREAM, pcm))
                    .build();
            call = client.newCall(request(String.valueOf(params.get("decoder-server.url")), body));
            Response response = call.execute();
            try {
                if (response.code() != 200) {
                    finish(4, response.code(), response.body().string());
                    return;
                }
                InputStream in = response.body().byteStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                    line.write(c);
                }
                JSONObject results = new JSONObject(line.toString("UTF-8"));
                send("asr.partial", results.put("result_type", "final_result").toString(), null);
                String third = new JSONObject().put("result_type", "third_result").toString();
                byte[] chunk = new byte[CHUNK_BYTES];
                for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                    send("asr.partial", third, Arrays.copyOf(chunk, n));
                }
                finish(0, 0, "Speech Recognize success.");
            } finally {
                response.close();
            }
        }

        void finish(int error, int subError, String desc) {
            try {
                send("asr.finish", new JSONObject().put("error", error).put("sub_error", subError)
                        .put("desc", desc).toString(), null);
            } catch (JSONException e) {
                LogUtil.ec(TAG, "finish", e);
            }
        }

        void cancel() {
            cancelled = true;
            Call running = call;
            if (running != null) {
                running.cancel();
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    exit();
                }
            });
        }

        /**
         * Nothing is sent after a cancel but asr.cancel and asr.exit.
         */
        private synchronized void send(String name, String params, byte[] data) {
            if (!exited && !cancelled) {
                emit(listener, name, params, data);
            }
        }

        /**
         * asr.cancel (when cancelled), then asr.exit, once; a new recognition may start from then.
         */
        synchronized void exit() {
            if (exited) {
                return;
            }
            exited = true;
            if (cancelled) {
                emit(listener, "asr.cancel", "{}", null);
            }
            synchronized (SpeechEventManager.class) {
                if (recognition == this) {
                    recognition = null;
                }
            }
            emit(listener, "asr.exit", "{}", null);
        }
    }
}
