/*
 * Sends a periodic GET to the ping URL on the main looper so the connection is kept alive. start()
 * schedules a runnable that first fires after 60 seconds, and each run pings and then reposts
 * itself for another 60 seconds. startPing sends nothing when there is no network or no access
 * token, and it cancels any earlier request tagged "ping" before it sends a new one. release()
 * removes every pending callback on the handler and cancels that tag, which ends the loop.
 */
package com.baidu.duer.dcs.heartbeat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.http.HttpAgent;
import com.baidu.duer.dcs.http.HttpRequestParams;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.proguard.KeepClassAll;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.NetWorkUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

@KeepClassAll
public class HeartBeat {

    private static final String TAG = "HeartBeat";

    private final HttpAgent httpRequest;

    private static final long PING_TIME_SUCCEED = 60000L; // 连接保活时间 1 * 60 * 1000


    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public HeartBeat() {
        this.httpRequest = HttpAgent.getInstance();
    }

    public void release(){
        mainHandler.removeCallbacksAndMessages(null);
        httpRequest.cancelRequest("ping");
    }
    public void start() {
        // Removing the runnable first means repeated start() calls restart a single loop instead
        // of stacking several.
        mainHandler.removeCallbacks(runnable);
        mainHandler.postDelayed(runnable, PING_TIME_SUCCEED);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            startPing();
            // The runnable reposts itself after each ping, so the loop runs until release() clears
            // the handler.
            mainHandler.postDelayed(this, PING_TIME_SUCCEED);
        }
    };

    private void startPing() {
        if (!NetWorkUtil.isNetworkConnected(SystemServiceManager.getAppContext())) {
            return;
        }
        // The previous ping is cancelled before the token check, so a missing token still stops a
        // pending request.
        httpRequest.cancelRequest("ping");
        if(TextUtils.isEmpty(HttpConfig.getAccessToken())){
            LogUtil.dc(TAG, "getPing-requestBody-accessToken is null !");
            return;
        }
        HttpRequestParams httpRequestParams = new HttpRequestParams.Builder()
                .headers(HttpConfig.getDCSHeaders())
                .requestPriority(2)
                .tag("ping")
                .url(HttpConfig.getPingUrl())
                .build();
        // No callback is passed, so the response and any error are not looked at here.
        httpRequest.get(httpRequestParams,null);
    }
}
