/*
 * Stand-in for the crash-report service's client (CrabLite). The real service can't be had, so this
 * keeps the settings an app gives for its package and reports nothing anywhere; it only logs.
 */
package com.baidu.crabsdk.lite;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrabLite {
    private static final String TAG = "CrabLite";
    private static final Map<String, Map<String, Object>> SETTINGS = new HashMap<>();

    public static synchronized void init(Context context, String appKey, String packageName,
                                         String versionName, String versionCode) {
        settings(packageName).put("version", versionName + "(" + versionCode + ")");
        Log.i(TAG, "init " + packageName + " " + versionName);
    }

    public static void setCollectScreenshot(String packageName, boolean enable) {
        set(packageName, "collectScreenshot", enable);
    }

    public static void setDebugMode(String packageName, boolean enable) {
        set(packageName, "debugMode", enable);
    }

    public static void setSendPrivacyInformation(String packageName, boolean enable) {
        set(packageName, "sendPrivacyInformation", enable);
    }

    public static void setUploadCrashOnlyWifi(String packageName, boolean enable) {
        set(packageName, "uploadCrashOnlyWifi", enable);
    }

    public static void setUploadLimitOfSameCrashInOneday(String packageName, int limit) {
        set(packageName, "uploadLimitOfSameCrashInOneday", limit);
    }

    public static void setAppId(String packageName, String appId) {
        set(packageName, "appId", appId);
    }

    public static void setUid(String packageName, String uid) {
        set(packageName, "uid", uid);
    }

    public static synchronized void appLife(String packageName) {
        Log.i(TAG, "appLife " + packageName + " " + settings(packageName));
    }

    private static synchronized void set(String packageName, String key, Object value) {
        settings(packageName).put(key, value);
    }

    private static Map<String, Object> settings(String packageName) {
        Map<String, Object> settings = SETTINGS.get(packageName);
        if (settings == null) {
            settings = new HashMap<>();
            SETTINGS.put(packageName, settings);
        }
        return settings;
    }
}
