/*
 * Collects key-value data into one JSON object and logs it as a whole. start creates the object,
 * addMessage and addMessageOnce fill it, and end prints it through SpeedLogUtil.jsonC and dcf and
 * then drops it. Every step is posted to the main looper, so all of them touch jsonObject on the
 * main thread, and calls made from one thread run in the order they were made. Nothing happens
 * while the static OPEN flag is false at call time.
 */
package com.baidu.duer.dcs.util.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

public class SpeedInfoUtil {
    private Handler handler;
    public JSONObject jsonObject;

    private SpeedInfoUtil() {
        handler = new Handler(Looper.getMainLooper());
    }

    private static class SingletonHolder {
        private static SpeedInfoUtil instance = new SpeedInfoUtil();
    }

    public static SpeedInfoUtil getInstance() {
        return SingletonHolder.instance;
    }

    public static boolean OPEN = false;

    /**
     * Posting a fresh object discards any entries left from a session that was never ended.
     */
    public void start() {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                jsonObject = new JSONObject();
            }
        });
    }

    public void addMessage(final String key, final Object value) {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Before start or after end the object is null and the pair is dropped; putOpt
                    // also skips a null key or value.
                    if (jsonObject != null) {
                        jsonObject.putOpt(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void addMessageOnce(final String key, final Object value) {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             if (jsonObject != null) {
                                 // A missing key and a key holding an empty string both read as
                                 // "", so only those get the value, and the first non-empty value
                                 // wins.
                                 String tempValue = jsonObject.optString(key, "");
                                 if (TextUtils.isEmpty(tempValue)) {
                                     // The value is put directly, within this same task.
                                     try {
                                         jsonObject.putOpt(key, value);
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                         }
                     }
        );
    }

    public void end() {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (jsonObject != null) {
                    String result = jsonObject.toString();
                    SpeedLogUtil.jsonC(result);
                    SpeedLogUtil.dcf(result);
                    // Once cleared, later addMessage calls are ignored until the next start.
                    jsonObject = null;
                }
            }
        });
    }

    public void release() {
        // Removes posted tasks not yet run, including a pending end, so collected data can be
        // lost.
        handler.removeCallbacksAndMessages(null);
    }
}
