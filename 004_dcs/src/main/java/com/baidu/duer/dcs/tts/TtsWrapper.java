/*
 * Forwards every text-to-speech call to an engine looked up by reflection from a fixed class name.
 * getBaseTts loads that class and calls its static getInstance on the first use. After that first
 * attempt, whether it worked or not, it returns the cached result and never tries again. When no
 * engine was found, every forwarding method does nothing, and init, setTtsParamUrl and
 * updateParams are dropped as well.
 */
package com.baidu.duer.dcs.tts;

import android.content.Context;

import com.baidu.duer.dcs.util.util.LogUtil;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class TtsWrapper extends AbstractTts {
    private static final String TAG = "TtsWrapper";

    private static final String TTS_CLASS_NAME = "com.baidu.duer.dcs.tts.TtsImpl";
    private AbstractTts base;
    /**
     * Set after the first lookup attempt whether or not it succeeded, so a failed lookup leaves
     * base null for the life of this object.
     */
    private boolean created;

    public AbstractTts getBaseTts() {
        if (!created) {
            try {
                Class<?> clz = Class.forName(TTS_CLASS_NAME);
                // getDeclaredMethod with no argument types finds a no-argument getInstance, and
                // invoke(null) works only if that method is static. Any failure is caught and
                // logged, including a missing class or a result that is not an AbstractTts, and
                // base then stays null.
                Method method = clz.getDeclaredMethod("getInstance");
                base = (AbstractTts) method.invoke(null);
            } catch (Exception e) {
                LogUtil.dc(TAG, "No tts module class " + TTS_CLASS_NAME);
            }
            created = true;
        }
        return base;
    }

    @Override
    public void init(Context context,
            int streamType,
            String pid,
            String key,
            String apiKey,
            String secretkey,
            String appId,
            String licenseFile) {
        // Every override follows the same pattern: fetch the cached engine, and forward the call
        // only if it is not null.
        AbstractTts tts = getBaseTts();
        if (tts != null) {
            tts.init(context,
                    streamType,
                    pid,
                    key,
                    apiKey,
                    secretkey,
                    appId,
                    licenseFile);
        }
    }

    @Override
    public void setTtsParamUrl(String url) {
        AbstractTts tts = getBaseTts();
        if (tts != null) {
            tts.setTtsParamUrl(url);
        }
    }

    @Override
    public void updateParams(JSONObject param) {
        AbstractTts tts = getBaseTts();
        if (tts != null) {
            tts.updateParams(param);
        }
    }

    @Override
    public void speak(String text, ITts.TtsListener listener) {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.speak(text, listener);
        }
    }

    @Override
    public void tts(String text, ITts.TtsSynthesizeListener listener) {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.tts(text, listener);
        }
    }

    @Override
    public void stop() {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.stop();
        }
    }

    @Override
    public void pause() {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.pause();
        }
    }

    @Override
    public void resume() {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.resume();
        }
    }

    @Override
    public void setVolume(float volume) {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.setVolume(volume);
        }
    }

    @Override
    public void release() {
        ITts tts = getBaseTts();
        if (tts != null) {
            tts.release();
        }
    }
}
