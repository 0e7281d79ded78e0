/*
 * Static entry point for recording events and flows and driving their upload, forwarding each call
 * to the CESManager singleton once a Context has been set. init stores the Context and ICESContext
 * and clears the released flag; release sets the flag, releases the manager if one exists and
 * drops the Context, after which every call is skipped until init runs again. Convenience
 * overloads fill in an empty value and flag 0, and Map forms are turned into a JSON string before
 * reaching the String overload. In debug builds some bad input on the String paths throws instead
 * of being skipped.
 */
package com.baidu.duer.dcs.ces;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.ces.config.CesConfig;
import com.baidu.duer.dcs.ces.event.Flow;
import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CES interface.
 */
public class CES {

    public static final String TAG = "CES";

    /**
     * When true, misuse such as an empty id on an initialised CES throws instead of being silently
     * ignored.
     */
    private final static boolean DEBUG = CesConfig.debug;

    /**
     * The flags are distinct single bits and can be combined, e.g. FLAG_DO_NOT_USE_CACHE |
     * FLAG_SAMPLE is 1 | 16 = 17; the combined value is passed unchanged to CESManager.
     */
    public static final int FLAG_DO_NOT_USE_CACHE = 1 << 0;

    public static final int FLAG_DO_NOT_ADD_TIME = 1 << 1;

    public static final int FLAG_UPLOAD_WITHOUT_END = 1 << 2;

    public static final int FLAG_EVENT_FILE = 1 << 3;

    public static final int FLAG_SAMPLE = 1 << 4;

    public static final int FLAG_DEFAULT_CLOSE = 1 << 5;

    public static final int FLAG_DISABLE_REALTIME_UPLOAD = 1 << 6;

    private static Context mContext;
    private static ICESContext mCESContext;

    /**
     * volatile so a release made on one thread is seen by calls made on other threads.
     */
    private volatile static boolean sIsReleased = false;

    public static void init(Context context, ICESContext cesContext) {
        LogUtil.dc(TAG, "ces init");
        // Only a null Context is rejected; a null cesContext is stored as given. In debug builds
        // the null Context throws, otherwise init returns and CES stays unready.
        if (context == null) {
            if (DEBUG) {
                throw new IllegalArgumentException("CES init#Context, cesContext, both of them MUST " +
                        "NOT be null.");
            }
            return;
        }
        mContext = context;
        mCESContext = cesContext;
        sIsReleased = false;
    }

    /**
     * Returns null before init or when init was given a null cesContext; release does not clear
     * it.
     */
    public static final ICESContext getCESContext() {
        return mCESContext;
    }

    public static final void onEvent(String eventId) {
        onEvent(eventId, "", 0);
    }

    public static final void onEvent(String eventId, int flag) {
        onEvent(eventId, "", flag);
    }

    public static final void onEvent(String eventId, String value) {
        onEvent(eventId, value, 0);
    }

    public static final void onEvent(String eventId, JSONObject json) {
        onEvent(eventId, json, 0);
    }

    public static final void onEvent(String eventId, Map<String, String> map) {
        onEvent(eventId, map, 0);
    }

    /**
     * A null map throws NullPointerException here. If a put fails, for instance on a null key, the
     * error is logged and the entries added before it are still sent.
     */
    public static final void onEvent(String eventId, Map<String, String> map, int flag) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry entry : map.entrySet()) {
                jsonObject.put((String) entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, "CES " + "onEvent# exception:" + e.getMessage());
        }
        onEvent(eventId, jsonObject.toString(), flag);
    }

    public static void onEvent(String eventId, String value, int flag) {
        // Skips when not initialised, released, or the id is null or empty. Since release also
        // nulls the Context, in debug builds a set Context means the id was empty and it throws,
        // while a missing Context only logs.
        if (mContext == null
                || TextUtils.isEmpty(eventId)
                || isReleased()) {
            // production environment 直接跳过
            if (DEBUG) {
                if (mContext != null) {
                    throw new IllegalArgumentException("CES " + "onEvent#eventId must not be null.");
                }
                LogUtil.dc(TAG, "CES " + "onEvent# CES not ready");
            }
            return;
        }

        LogUtil.dc(TAG, "on event id:" + eventId + " value:" + value);

        CESManager.getInstance().onEvent(eventId, value, flag);
    }

    /**
     * Unlike the String overload this skips silently even in debug builds, and json must not be
     * null because its text is logged before forwarding.
     */
    public static void onEvent(String eventId, JSONObject json, int flag) {
        if (mContext == null
                || TextUtils.isEmpty(eventId)
                || isReleased()) {
            return;
        }

        LogUtil.dc(TAG, "on event id:" + eventId + " value:" + json.toString());

        CESManager.getInstance().onEvent(eventId, json, flag);
    }


    public static final Flow beginFlow(String flowId) {
        return beginFlow(flowId, "", 0);
    }

    public static final Flow beginFlow(String flowId, int flag) {
        return beginFlow(flowId, "", flag);
    }

    public static final Flow beginFlow(String flowId, String value) {
        return beginFlow(flowId, value, 0);
    }

    public static final Flow beginFlow(String flowId, JSONObject json) {
        return beginFlow(flowId, json, 0);
    }

    public static final Flow beginFlow(String flowId, Map<String, String> map) {
        return beginFlow(flowId, map, 0);
    }

    /**
     * Same map-to-JSON conversion as the Map onEvent, with failures logged under beginFlow.
     */
    public static final Flow beginFlow(String flowId, Map<String, String> map, int flag) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry entry : map.entrySet()) {
                jsonObject.put((String) entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, "CES " + "beginFlow# exception:" + e.getMessage());
        }
        return beginFlow(flowId, jsonObject.toString(), flag);
    }

    /**
     * Returns null instead of a Flow whenever it skips, so callers must check the result; debug
     * behaviour matches the String onEvent.
     */
    public static Flow beginFlow(String flowId, String value, int flag) {

        if (mContext == null
                || TextUtils.isEmpty(flowId)
                || isReleased()) {

            if (DEBUG) {
                if (mContext != null) {
                    throw new IllegalArgumentException("CES " + "beginFlow#flowId must not be null.");
                }
                LogUtil.dc(TAG, "CES " + "beginFlow# CES not ready");
            }
            return null;
        }

        LogUtil.dc(TAG, "begin flow id:" + flowId + " value:" + value);

        return CESManager.getInstance().beginFlow(flowId, value, flag);
    }

    /**
     * Returns null silently in any build when CES is unready or the id is empty.
     */
    public static Flow beginFlow(String flowId, JSONObject json, int flag) {
        if (mContext == null
                || TextUtils.isEmpty(flowId)
                || isReleased()) {
            return null;
        }

        LogUtil.dc(TAG, "begin flow id:" + flowId + " value:" + json);

        return CESManager.getInstance().beginFlow(flowId, json, flag);
    }

    /**
     * upload, uploadFailedData and flush check only init and release state, log when skipping, and
     * otherwise pass straight to the manager.
     */
    public static void upload() {
        if (mContext == null || isReleased()) {
            LogUtil.dc(TAG, "CES " + "upload# CES not ready");
            return;
        }
        LogUtil.dc(TAG, "upload all data");

        CESManager.getInstance().upload();
    }

    public static void uploadFailedData() {
        if (mContext == null || isReleased()) {
            LogUtil.dc(TAG, "CES " + "uploadFailedData# CES not ready");
            return;
        }
        LogUtil.dc(TAG, "uploadFailedData");

        CESManager.getInstance().uploadFailedData();
    }

    public static void flush() {
        if (mContext == null || isReleased()) {
            LogUtil.dc(TAG, "CES " + "flush# CES not ready");
            return;
        }
        LogUtil.dc(TAG, "flush");

        CESManager.getInstance().flush();
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * The flag is set first so calls arriving during release are already skipped; hasInstance
     * keeps release from creating a manager just to release it. The ICESContext is left in place.
     */
    public static void release() {
        sIsReleased = true;
        if (CESManager.hasInstance()) {
            CESManager.getInstance().release();
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    public static boolean isReleased() {
        return sIsReleased;
    }

}
