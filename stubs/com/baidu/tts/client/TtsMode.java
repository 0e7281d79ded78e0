package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesizer's engine modes: ONLINE (pid and key, or api key and secret
 * key) and MIX (offline model with a licence; this stand-in knows no licence).
 */
public enum TtsMode {
    ONLINE,
    MIX
}
