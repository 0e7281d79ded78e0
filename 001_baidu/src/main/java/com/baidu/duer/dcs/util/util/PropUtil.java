/*
 * Reads two system properties through the getprop command and caches each as a boolean.
 * readLogProp and readAudioProp must be called to fill the cache, and until then getLogProp and
 * getAudioProp return false. LogUtil checks getLogProp to let verbose and debug output through.
 */
package com.baidu.duer.dcs.util.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PropUtil {
    private static boolean AUDIO_PRO_CACHED = false;
    private static boolean LOG_PRO_CACHED = false;

    private static final String AUDIOPROPTAG = "log.tag.dcsaudio";
    private static final String LOGPROPTAG = "log.tag.dcslog";

    public static void readAudioProp() {
        AUDIO_PRO_CACHED = readProp(AUDIOPROPTAG);
    }

    public static void readLogProp() {
        LOG_PRO_CACHED = readProp(LOGPROPTAG);
    }

    public static boolean getLogProp() {
        return LOG_PRO_CACHED;
    }

    public static boolean getAudioProp() {
        return AUDIO_PRO_CACHED;
    }

    private static boolean readProp(String tag) {
        BufferedReader input = null;
        Process p = null;
        try {
            // Only the first output line counts, compared to true ignoring case; an empty or null
            // line, any other text, or an IOException yield false.
            p = Runtime.getRuntime().exec("getprop " + tag);
            InputStreamReader inputStreamReader = new InputStreamReader(p.getInputStream());
            input = new BufferedReader(inputStreamReader);
            String log_level = input.readLine();

            if (log_level != null && log_level.equalsIgnoreCase("true")) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed on every path, including the early
            // return of true.
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (p != null) {
                p.destroy();
            }
        }

        return false;
    }

}
