/*
 * Wraps PreferenceUtil's put and get, always passing the fixed name baidu_media_config, so callers
 * give only a key and value and all media player settings share that one store.
 */
package com.baidu.duer.dcs.util.mediaplayer;

import android.content.Context;

import com.baidu.duer.dcs.util.util.PreferenceUtil;

public class MediaPlayerPreferenceUtil extends PreferenceUtil {

    private static final String BAIDU_MEDIA_CONFIG = "baidu_media_config";

    public static void put(Context context, String key, Object object) {
        put(context, BAIDU_MEDIA_CONFIG, key, object);
    }

    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, BAIDU_MEDIA_CONFIG, key, defaultObject);
    }
}
