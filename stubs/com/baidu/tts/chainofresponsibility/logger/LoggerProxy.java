package com.baidu.tts.chainofresponsibility.logger;

/**
 * Stand-in for the speech synthesizer's log switch: whether the engine writes its own log lines.
 */
public class LoggerProxy {
    private static volatile boolean printable = true;

    public static void printable(boolean isPrintable) {
        printable = isPrintable;
    }

    public static boolean isPrintable() {
        return printable;
    }
}
