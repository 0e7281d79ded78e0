package com.baidu.speech.asr;

/**
 * Stand-in for the speech library's parameter names (only the one the link sets by constant).
 */
public class SpeechConstant {
    /**
     * Return the result as soon as the speech ends (accepted, no effect in the stand-in).
     */
    public static final String ENABLE_EARLY_RETURN = "enable-early-return";
}
