/*
 * Describes what started a voice input. It holds a type string, with constants for wakeword, tap
 * and press-and-hold. An optional payload carries a token and the wake word's start and end
 * positions.
 */
package com.baidu.duer.dcs.util.devicemodule.voiceinput.message;

import java.io.Serializable;

public class Initiator implements Serializable {
    public final static String TYPE_WAKEWORD = "WAKEWORD";
    public final static String TYPE_TAP = "TAP";
    public final static String TYPE_PRESS_AND_HOLD = "PRESS_AND_HOLD";

    public String type;
    public InitiatorPayload payload;

    public static class InitiatorPayload implements Serializable {
        public String token;
        public WakeWordIndices wakeWordIndices;
    }

    public static class WakeWordIndices implements Serializable {
        /**
         * Positions are counted in audio samples, not bytes, and stored as long.
         */
        public long startIndexInSamples;
        public long endIndexInSamples;
    }
}
