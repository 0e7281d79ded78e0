package com.baidu.tts.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the speech synthesizer engine. It turns text into 16 kHz mono 16-bit PCM computed
 * from the text: each character becomes a tone whose height follows the character (silence for
 * spaces and punctuation), its length the speed parameter, its height the pitch and its loudness
 * the volume. synthesize hands the PCM to the listener; speak also plays it in real time on an
 * AudioTrack of the set stream type. Requests run one after another on one engine thread.
 * <p>
 * It knows no licence: initTts(MIX) and loadModel always fail. initTts(ONLINE) needs a product id
 * and key, or an api key and secret key. Without a successful init every request ends in onError.
 * After stop() no callback comes for the requests made before it.
 */
public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    public static final String PARAM_PITCH = "pitch";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_VOLUME = "volume";
    public static final String PARAM_AUDIO_ENCODE = "audio_encode";
    public static final String PARAM_AUDIO_RATE = "audio_rate";
    public static final String PARAM_OPEN_XML = "open_xml";
    public static final String PARAM_PRODUCT_ID = "product_id";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model_file";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_TTS_LICENCE_FILE = "licence_file";

    public static final String MIX_MODE_DEFAULT = "MIX_MODE_DEFAULT";
    public static final String MIX_MODE_HIGH_SPEED_NETWORK = "MIX_MODE_HIGH_SPEED_NETWORK";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE = "MIX_MODE_HIGH_SPEED_SYNTHESIZE";
    public static final String MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI = "MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI";

    public static final int ERROR_NO_CREDENTIALS = -1;
    public static final int ERROR_NO_LICENCE = -2;
    public static final int ERROR_NOT_INITIALISED = -3;

    private static final String TAG = "SpeechSynthesizer";
    private static final int SAMPLE_RATE = 16000;
    /**
     * Longest text piece the engine takes at once; progress restarts with each piece.
     */
    private static final int MAX_PIECE = 500;
    private static final int SYNTHESIZE_START = 0;
    private static final int DATA = 1;
    private static final int SYNTHESIZE_FINISH = 2;
    private static final int SPEECH_START = 3;
    private static final int SPEECH_PROGRESS = 4;
    private static final int SPEECH_FINISH = 5;
    private static final int ERROR = 6;

    private static final Executor ENGINE = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private volatile SpeechSynthesizerListener listener;
    private volatile boolean initialised;
    private Context context;
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    private String apiKey;
    private String secretKey;
    private String appId;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int nextId;
    /**
     * Counts stop() calls; a request runs only while it equals the count at the request.
     */
    private int generation;
    private boolean paused;
    private AudioTrack track;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public synchronized void setAudioStreamType(int audioStreamType) {
        this.audioStreamType = audioStreamType;
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized void setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public synchronized void setAppId(String appId) {
        this.appId = appId;
    }

    public synchronized int initTts(TtsMode mode) {
        if (mode == TtsMode.MIX) {
            initialised = false;
            log("no licence for offline synthesis, app id " + appId);
            return ERROR_NO_LICENCE;
        }
        initialised = context != null
                && (!TextUtils.isEmpty(params.get(PARAM_PRODUCT_ID)) && !TextUtils.isEmpty(params.get(PARAM_KEY))
                || !TextUtils.isEmpty(apiKey) && !TextUtils.isEmpty(secretKey));
        return initialised ? 0 : ERROR_NO_CREDENTIALS;
    }

    /**
     * Offline models need a licence.
     */
    public int loadModel(String speechModelFile, String textModelFile) {
        log("no licence to load " + speechModelFile);
        return ERROR_NO_LICENCE;
    }

    public int speak(String text) {
        return speak(text, null);
    }

    public int speak(String text, String utteranceId) {
        return request(text, utteranceId, true);
    }

    public int synthesize(String text, String utteranceId) {
        return request(text, utteranceId, false);
    }

    public synchronized void stop() {
        generation++;
        paused = false;
        if (track != null) {
            track.pause();
            track.flush();
        }
        notifyAll();
    }

    public synchronized void pause() {
        paused = true;
        if (track != null) {
            track.pause();
        }
    }

    public synchronized void resume() {
        paused = false;
        if (track != null) {
            track.play();
        }
        notifyAll();
    }

    public synchronized void setStereoVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        if (track != null) {
            track.setStereoVolume(leftVolume, rightVolume);
        }
    }

    public void release() {
        stop();
        initialised = false;
        listener = null;
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private synchronized int request(final String text, String utteranceId, final boolean play) {
        final String id = utteranceId != null ? utteranceId : String.valueOf(nextId++);
        final int gen = generation;
        ENGINE.execute(new Runnable() {
            @Override
            public void run() {
                work(text, id, play, gen);
            }
        });
        return initialised ? 0 : ERROR_NOT_INITIALISED;
    }

    private void work(String text, String id, boolean play, int gen) {
        if (!initialised) {
            fire(gen, ERROR, id, null, 0, new SpeechError(ERROR_NOT_INITIALISED, "engine not initialised"));
            return;
        }
        int ms;
        int pitch;
        int volume;
        synchronized (this) {
            ms = 1600 / (param(PARAM_SPEED) + 3);
            pitch = param(PARAM_PITCH);
            volume = param(PARAM_VOLUME);
        }
        AudioTrack audioTrack = play ? openTrack() : null;
        try {
            if (!fire(gen, SYNTHESIZE_START, id, null, 0, null)
                    || play && !fire(gen, SPEECH_START, id, null, 0, null)) {
                return;
            }
            long due = System.currentTimeMillis();
            for (int i = 0; i < text.length(); i++) {
                byte[] data = pcm(text.charAt(i), ms, pitch, volume);
                int progress = i % MAX_PIECE + 1;
                if (!fire(gen, DATA, id, data, progress, null)) {
                    return;
                }
                if (audioTrack != null) {
                    if (!hold(gen, due)) {
                        return;
                    }
                    audioTrack.write(data, 0, data.length);
                    due = Math.max(due, System.currentTimeMillis()) + ms;
                    if (!fire(gen, SPEECH_PROGRESS, id, null, progress, null)) {
                        return;
                    }
                }
            }
            if (fire(gen, SYNTHESIZE_FINISH, id, null, 0, null) && audioTrack != null && hold(gen, due)) {
                fire(gen, SPEECH_FINISH, id, null, 0, null);
            }
        } catch (InterruptedException e) {
            log("engine interrupted");
        } finally {
            if (audioTrack != null) {
                closeTrack(audioTrack);
            }
        }
    }

    /**
     * 0..15 (default 5)
     */
    private int param(String key) {
        try {
            return Math.max(0, Math.min(15, Integer.parseInt(params.get(key))));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    private static byte[] pcm(char c, int ms, int pitch, int volume) {
        int samples = SAMPLE_RATE / 1000 * ms;
        byte[] data = new byte[samples * 2];
        if (Character.isLetterOrDigit(c)) {
            double hz = (120 + c % 40 * 8) * (pitch + 5) / 10.0;
            double amplitude = 32767.0 * (volume + 1) / 16;
            for (int i = 0; i < samples; i++) {
                short sample = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
                data[2 * i] = (byte) sample;
                data[2 * i + 1] = (byte) (sample >> 8);
            }
        }
        return data;
    }

    /**
     * Calls the listener unless stop() came after the request; false then.
     */
    private synchronized boolean fire(int gen, int event, String id, byte[] data, int progress, SpeechError error) {
        if (gen != generation) {
            return false;
        }
        SpeechSynthesizerListener l = listener;
        if (l == null) {
            return true;
        }
        switch (event) {
            case SYNTHESIZE_START:
                l.onSynthesizeStart(id);
                break;
            case DATA:
                l.onSynthesizeDataArrived(id, data, progress);
                break;
            case SYNTHESIZE_FINISH:
                l.onSynthesizeFinish(id);
                break;
            case SPEECH_START:
                l.onSpeechStart(id);
                break;
            case SPEECH_PROGRESS:
                l.onSpeechProgressChanged(id, progress);
                break;
            case SPEECH_FINISH:
                l.onSpeechFinish(id);
                break;
            default:
                log("error " + error + " of " + id);
                l.onError(id, error);
                break;
        }
        return true;
    }

    /**
     * Waits as long as paused and until due; false once stop() has come.
     */
    private synchronized boolean hold(int gen, long due) throws InterruptedException {
        long now = System.currentTimeMillis();
        while (gen == generation && (paused || now < due)) {
            wait(paused ? 0 : due - now);
            now = System.currentTimeMillis();
        }
        return gen == generation;
    }

    private synchronized AudioTrack openTrack() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(audioStreamType, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.setStereoVolume(leftVolume, rightVolume);
        if (!paused) {
            track.play();
        }
        return track;
    }

    private synchronized void closeTrack(AudioTrack audioTrack) {
        if (track == audioTrack) {
            track = null;
        }
        audioTrack.release();
    }

    private static void log(String message) {
        if (LoggerProxy.isPrintable()) {
            Log.d(TAG, message);
        }
    }
}
