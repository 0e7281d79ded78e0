/*
 * Persists statistics state in the preference store named statistics_config through the inherited
 * get and put helpers. It keeps whether the install report was confirmed and the last contact
 * insert time.
 */
package com.baidu.duer.dcs.statistics;

import android.content.Context;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

public class StatisticsPreferenceUtil extends PreferenceUtil {

    private static final String STATISTICS_CONFIG = "statistics_config";

    private static final String KEY_INSTALL = "install";
    private static final String KEY_UPLOAD_CONTACTS_LAST_INSERT_TIME = "last_insert_time";

    /**
     * Defaults to false, so the install report is tried until a successful response sets the flag.
     */
    public static boolean getReportInstall(Context context) {
        return (boolean) get(context, STATISTICS_CONFIG, KEY_INSTALL, false);
    }

    public static void setReportInstall(Context context,boolean v) {
        put(context, STATISTICS_CONFIG, KEY_INSTALL, v);
    }

    public static void saveUploadContacts(Context context,long time){
        put(context, STATISTICS_CONFIG, KEY_UPLOAD_CONTACTS_LAST_INSERT_TIME, time);
    }
    public static long getUploadContacts(Context context){
        // The default is a long literal, matching the long cast of the result.
        return (long) get(context, STATISTICS_CONFIG, KEY_UPLOAD_CONTACTS_LAST_INSERT_TIME, 0l);
    }
}
