/*
 * Collects key/value details of one round into a JSON object and prints it when the round ends.
 * Every call posts its work to the main thread, so the effects happen in posting order, and a
 * round runs start, then addMessage or addMessageOnce, then end. Nothing is posted unless the
 * static OPEN flag is true at the time of the call.
 */
package com.baidu.duer.dcs.util.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 记录重要日志
 *
 * 内部使用：在内部调试时，先将ImportantInfoUtil.OPEN置true
 */
public class ImportantInfoUtil {

    private Handler handler;

    private ImportantInfoUtil() {
        // Bound to the main looper, so these methods touch jsonObject only on the main thread,
        // whatever thread calls them.
        handler = new Handler(Looper.getMainLooper());
    }

    private static class SingletonHolder {
        private static ImportantInfoUtil instance = new ImportantInfoUtil();
    }

    public static ImportantInfoUtil getInstance() {
        return SingletonHolder.instance;
    }

    public static boolean OPEN = false; // 是否需要打印，内部使用
    public JSONObject jsonObject; // 保存流程信息

    /**
     * 轮次开始，初始化记录对象
     */
    public void start() {
        // OPEN is read on the calling thread when the task is posted; a task already posted still
        // runs if OPEN is cleared later.
        if (!OPEN) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any unfinished round is discarded here without being printed.
                jsonObject = new JSONObject(); // 每轮次新建
            }
        });
    }

    /**
     * 添加重要信息
     */
    public void addMessage(final String key, final Object value) {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls made before start or after end find null and are dropped; putOpt also
                    // skips a null key or value.
                    if (jsonObject != null) {//日志对象不为空
                        jsonObject.putOpt(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds value only if key is missing or holds an empty string. The value is put within the
     * same task as the check.
     */
    public void addMessageOnce(final String key, final Object value) {
        if (!OPEN) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (jsonObject != null) {//日志对象不为空
                    // optString turns non-string values into text, so a key that already holds a
                    // number or boolean also counts as set.
                    String r = jsonObject.optString(key, "");
                    if (TextUtils.isEmpty(r)) {//若日志中之前没添加
                        try {
                            jsonObject.putOpt(key, value);//则添加一次
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * 轮次结束， 打印存储信息
     */
    public void end() {
        if (!OPEN) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (jsonObject != null) {
                    String message = jsonObject.toString();
                    InternalLogUtil.jsonC(message);
                    InternalLogUtil.dcf(message);

                    // Cleared so that adds after end are dropped until the next start.
                    jsonObject = null;
                }
            }
        });
    }

    public void release() {
        // Queued tasks, including a pending end, are dropped, so that round is never printed.
        handler.removeCallbacksAndMessages(null); // 清除消息队列，否则会导致内存泄露
    }

}
