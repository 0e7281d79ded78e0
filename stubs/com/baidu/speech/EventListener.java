package com.baidu.speech;

/**
 * Stand-in for the speech library's event listener: every event of a recognition or an event post
 * ("asr.*", "dcs.partial") comes here with its JSON params and, for some, bytes in data (exact size).
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
