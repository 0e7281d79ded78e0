package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesizer's tool class: the engine version that the link logs.
 */
public class SynthesizerTool {
    public static String getEngineVersion() {
        return "stand-in";
    }
}
