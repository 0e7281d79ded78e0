/*
 * Static entry point for recording behaviour events and timed flows. init stores the Android
 * Context and ICESContext and clears the release flag. After that, each onEvent, beginFlow,
 * upload, uploadFailedData and flush call checks that a context is set and that CES is not
 * released, and that any id passed is non-empty, before handing the work to the BehaviorProcessor
 * singleton. Map overloads are turned into a JSON string first, and the shorter overloads fill in
 * an empty value and extraOp 0. release sets the flag, releases an existing processor and drops
 * the context, so later calls are ignored until init runs again.
 */
package com.baidu.duer.dcs.ces;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duer.dcs.ces.config.CESConstants;
import com.baidu.duer.dcs.ces.event.Flow;
import com.baidu.duer.dcs.ces.event.ICESContext;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CES {
    /**
     * The FLAG_ values re-export BehaviorRule's option constants so callers can pass them as
     * extraOp without referring to BehaviorRule.
     */
    public static final int FLAG_DO_NOT_USE_CACHE = BehaviorRule.OPTION_DO_NOT_CACHE;
    public static final int FLAG_DO_NOT_ADD_TIME = BehaviorRule.OPTION_DO_NOT_ADD_TIME;
    public static final int FLAG_UPLOAD_WITHOUT_END = BehaviorRule.OPTION_UPLOAD_WITHOUT_END;
    public static final int FLAG_EVENT_FILE = BehaviorRule.OPTION_EVENT_FILE;
    public static final int FLAG_SAMPLE = BehaviorRule.OPTION_SAMPLE;
    public static final int FLAG_DEFAULT_CLOSE = BehaviorRule.OPTION_DEFAULT_CLOSE;
    public static final int FLAG_DISABLE_REALTIME_UPLOAD = BehaviorRule.OPTION_DISABLE_REALTIME_UPLOAD;

    /**
     * Equal to CESConstants.DEBUG; when it is on, some misuse throws IllegalArgumentException
     * instead of being silently dropped.
     */
    private static final boolean DEBUG = true & CESConstants.DEBUG;
    public static final String TAG = "CES";

    /**
     * Set by init and cleared by release; a null mContext is what every entry point treats as "not
     * ready".
     */
    private static Context mContext;
    private static ICESContext mCESContext;

    /**
     * volatile so a release on one thread is seen by entry points on other threads, which read it
     * without locking.
     */
    private static volatile boolean sIsReleased = false;

    public static void init(Context context, ICESContext cesContext) {
        if (DEBUG) {
            Log.d(TAG, "ces init");
        }

        // Only context is checked; cesContext is stored as given, even when null. With DEBUG off,
        // a null context returns and leaves any earlier state untouched.
        if (context == null) {
            if (DEBUG) {
                throw new IllegalArgumentException("CES init#Context, cesContext, both of them" +
                        " MUST NOT be null.");
            }

            return;
        }

        mContext = context;
        mCESContext = cesContext;
        // Clearing the flag lets init be called again after release to re-enable recording.
        sIsReleased = false;
    }

    public static final ICESContext getCESContext() {
        return mCESContext;
    }

    public static final void onEvent(String eventId) {
        // Overloads without a value pass an empty string, and those without extraOp pass 0.
        onEvent(eventId, "", 0);
    }

    public static final void onEvent(String eventId, int extraOp) {
        onEvent(eventId, "", extraOp);
    }

    public static final void onEvent(String eventId, String value) {
        onEvent(eventId, value, 0);
    }

    public static final void onEvent(String eventId, JSONObject value) {
        onEvent(eventId, value, 0);
    }

    public static final void onEvent(String eventId, Map<String, String> values) {
        onEvent(eventId, values, 0);
    }

    public static final void onEvent(String eventId, Map<String, String> values, int extraOp) {
        // Each map entry becomes a string member, so {k=v} is sent as the string {"k":"v"}. If put
        // throws, the loop stops and the entries already added are still sent. A null map throws
        // NullPointerException here, before any readiness check.
        JSONObject valueObj = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                valueObj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            if (DEBUG) {
                Log.d(TAG, "CES onEvent# exception:" + e.getMessage());
            }
        }
        onEvent(eventId, valueObj.toString(), extraOp);
    }

    public static void onEvent(String eventId, String value, int extraOp) {
        // The call is dropped when CES is uninitialised or released, or when the id is empty. With
        // DEBUG on and a context set, an empty id throws, while an uninitialised CES only logs.
        if (mContext == null || TextUtils.isEmpty(eventId) || isReleased()) {
            if (DEBUG) {
                if (mContext != null) {
                    throw new IllegalArgumentException("CES onEvent#eventId must not be null.");
                } else {
                    Log.d(TAG, "CES onEvent# CES not ready");
                }
            }

            return;
        }

        if (DEBUG) {
            Log.d(TAG, "on event id:" + eventId + " value:" + value);
        }
        // Accepted events go to the BehaviorProcessor singleton together with the caller's extraOp
        // flags.
        BehaviorProcessor.getInstance().processEvent(eventId, value, extraOp);
    }

    public static void onEvent(String eventId, JSONObject value, int extraOp) {
        // Same guard as the string overload, but it never throws, even with DEBUG on.
        if (mContext == null || TextUtils.isEmpty(eventId) || isReleased()) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "on event id:" + eventId + " value:" + value.toString());
        }
        BehaviorProcessor.getInstance().processEvent(eventId, value, extraOp);
    }

    public static final Flow beginFlow(String flowId) {
        return beginFlow(flowId, "", 0);
    }

    public static final Flow beginFlow(String flowId, int extraOp) {
        return beginFlow(flowId, "", extraOp);
    }

    public static final Flow beginFlow(String flowId, String value) {
        return beginFlow(flowId, value, 0);
    }

    public static final Flow beginFlow(String flowId, JSONObject value) {
        return beginFlow(flowId, value, 0);
    }

    public static final Flow beginFlow(String flowId, Map<String, String> values) {
        return beginFlow(flowId, values, 0);
    }

    public static final Flow beginFlow(String flowId, Map<String, String> values, int extraOp) {
        JSONObject valueObj = new JSONObject();
        try {
            for (Map.Entry<String , String> entry : values.entrySet()) {
                valueObj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            if (DEBUG) {
                Log.d(TAG, "CES beginFlow# exception:" + e.getMessage());
            }
        }
        return beginFlow(flowId, valueObj.toString(), extraOp);
    }

    /**
     * Returns null whenever the guard rejects the call, so callers of any beginFlow overload must
     * handle a null Flow.
     */
    public static Flow beginFlow(String flowId, String value, int extraOp) {
        if (mContext == null || TextUtils.isEmpty(flowId) || isReleased()) {
            if (DEBUG) {
                if (mContext != null) {
                    throw new IllegalArgumentException("CES beginFlow#flowId must not be null.");
                } else {
                    Log.d(TAG, "CES beginFlow# CES not ready");
                }
            }

            return null;
        }
        if (DEBUG) {
            Log.d(TAG, "begin flow id:" + flowId + " value:" + value);
        }
        return BehaviorProcessor.getInstance().beginFlow(flowId, value, extraOp);
    }

    public static Flow beginFlow(String flowId, JSONObject value, int extraOp) {
        if (mContext == null || TextUtils.isEmpty(flowId) || isReleased()) {
            return null;
        }

        if (DEBUG) {
            Log.d(TAG, "begin flow id:" + flowId + " value:" + value);
        }
        return BehaviorProcessor.getInstance().beginFlow(flowId, value, extraOp);
    }

    public static void upload() {
        // No id is involved, so only initialisation and release are checked.
        if (mContext == null || isReleased()) {
            if (DEBUG) {
                Log.d(TAG, "CES upload# CES not ready");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "upload all data");
        }
        BehaviorProcessor.getInstance().upload();
    }

    public static void uploadFailedData() {
        if (mContext == null || isReleased()) {
            if (DEBUG) {
                Log.d(TAG, "CES uploadFailedData# CES not ready");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "uploadFailedData");
        }
        BehaviorProcessor.getInstance().processFailedData();
    }

    /**
     * used to flush the event cache immediately
     */
    public static void flush() {
        if (mContext == null || isReleased()) {
            if (DEBUG) {
                Log.d(TAG, "CES flush# CES not ready");
            }
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "flush");
        }
        BehaviorProcessor.getInstance().flush();
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * mark service had been released, will not accept any new behaviors
     */
    public static void release() {
        // Setting the flag first makes entry points reject new calls before the processor is
        // released. The hasInstanced check limits the release to a processor that already exists.
        sIsReleased = true;
        if (BehaviorProcessor.hasInstanced()) {
            BehaviorProcessor.getInstance().release();
        }
        if (mContext != null) {
            // Nulling the context also makes later calls fail the mContext check until init runs
            // again.
            mContext = null;
        }
    }

    public static boolean isReleased() {
        return sIsReleased;
    }
}
