package com.baidu.speech.utils;

/**
 * Stand-in for the speech library's log switch: below level 7 the stand-in logs every event it
 * sends (through the SDK's LogUtil).
 */
public class LogUtil {
    private static volatile int logLevel = 7;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static boolean isLogging() {
        return logLevel < 7;
    }
}
