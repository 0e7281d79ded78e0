package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesizer's listener. Every call carries the id given to speak or
 * synthesize; data is 16 kHz mono 16-bit PCM, progress the character position reached in the
 * current text piece (at most 500 characters).
 */
public interface SpeechSynthesizerListener {
    void onSynthesizeStart(String utteranceId);

    void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
