/*
 * Declares the text-to-speech contract. speak both synthesizes and plays the text, reporting
 * through TtsListener. tts only synthesizes, streaming the audio bytes and character positions
 * through TtsSynthesizeListener. The remaining methods control the engine.
 */
package com.baidu.duer.dcs.tts;

import com.baidu.duer.dcs.util.proguard.KeepClassAll;

@KeepClassAll
public interface ITts {

    /**
     * 语音合成并播放的回调
     */
    @KeepClassAll
    interface TtsListener {

        void onTtsStart();

        void onTtsProgressChanged(int characterPosition);

        void onTtsFinish();

        void onTtsError(String message);
    }

    /**
     * 仅语音合成的回调
     */
    @KeepClassAll
    interface TtsSynthesizeListener {

        void onSynthesizeStart();

        /**
         * TtsToSpeakDirectiveData adds up the differences between successive characterPosition
         * values to build a whole-text offset.
         */
        void onSynthesizeDataArrived(byte[] audioData, int characterPosition);

        void onSynthesizeFinish();

        void onTtsError(String error);

        void onSpeechSynthesizerStop();

    }

    void speak(String text, TtsListener listener);

    /**
     * 仅有语音合成，没有放音
     */
    void tts(String text, TtsSynthesizeListener listener);

    void stop();

    void pause();

    void resume();

    void setVolume(float volume);

    void release();

}
