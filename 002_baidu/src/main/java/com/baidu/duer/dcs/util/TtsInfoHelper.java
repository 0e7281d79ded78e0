/*
 * Sends the device's online TTS settings to the device API and reports the outcome back on the
 * main thread. updateOnlineTtsInfo builds a JSON body from the device id, client id, access token
 * and each non-null setting, then posts it. The HTTP callback treats a successful response whose
 * JSON status is 0 as success and every other outcome as an error. Both results go through a
 * main-looper Handler to the callback saved by the latest call.
 */
package com.baidu.duer.dcs.util;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.framework.TtsOnlineInfo;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.IResponseBody;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsInfoHelper {
    /**
     * Posts results to the main thread, whatever thread the HTTP callbacks run on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each call, so every pending request reports to the callback passed most
     * recently.
     */
    private IUpdateTtsCallback callback;
    public void updateOnlineTtsInfo(String clientid , TtsOnlineInfo ttsOnlineInfo, IUpdateTtsCallback callback) {
        // A null settings object returns with no request and no callback.
        if (ttsOnlineInfo == null) {
            return;
        }
        this.callback = callback;
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("cuid", CommonUtil.getDeviceUniqueID());
            requestData.put("client_id", clientid);
            requestData.put("access_token", HttpConfig.getAccessToken());
            if (ttsOnlineInfo.getVolume() != null) {
                // Settings are sent as strings, e.g. a volume of 5 becomes "5"; null settings are
                // left out of the body.
                requestData.put("tts_volume", ttsOnlineInfo.getVolume() + "");
            }
            if (ttsOnlineInfo.getSpeed() != null) {
                requestData.put("tts_speed", ttsOnlineInfo.getSpeed() + "");
            }
            if (ttsOnlineInfo.getPitch() != null) {
                requestData.put("tts_pitch", ttsOnlineInfo.getPitch() + "");
            }
            if (ttsOnlineInfo.getSpeaker() != null) {
                requestData.put("tts_speaker", ttsOnlineInfo.getSpeaker() + "");
            }
            if (ttsOnlineInfo.getAue() != null) {
                requestData.put("tts_aue", ttsOnlineInfo.getAue() + "");
            }
            if (ttsOnlineInfo.getRate() != null) {
                requestData.put("tts_rate", ttsOnlineInfo.getRate() + "");
            }
            if (ttsOnlineInfo.getXml() != null) {
                requestData.put("tts_xml", ttsOnlineInfo.getXml() + "");
            }
        } catch (JSONException e) {
            // A JSON error is only logged; the request still goes out with the fields added before
            // it.
            e.printStackTrace();
        }
        HttpRequestFactory.getHttpAgent().simpleRequest("POST",
                HttpConfig.DEVICE_API_HOST + "/saiya/device/updateTTSInfoByToken",
                null,
                requestData.toString().getBytes(), new SimpleCallback() {
            @Override
            public void onResponse(IHttpResponse response) {
                if (!response.isSuccessful()) {
                    postError("update ttsinfo request failed");
                    return;
                }
                IResponseBody body = response.body();
                if (body == null) {
                    postError("response body is null");
                    return;
                }
                String bodyStr = "";
                try {
                    bodyStr = body.string();
                    JSONObject bodyJson = new JSONObject(bodyStr);
                    // optInt gives 0 when status is missing, so such a body counts as success; a
                    // body that is not JSON lands in the catch and reports a parse error.
                    int status = bodyJson.optInt("status");
                    if (status == 0) {
                        postSuccess();
                    } else {
                        postError("statue is " + status + ", not 0.");
                    }
                } catch (Exception e) {
                    postError("body json parse error");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CallInterface call, Exception e) {
                // Network failure and cancellation both reach the callback as errors, told apart
                // only by their messages.
                postError("update ttsinfo request error.");
            }

            @Override
            public void onCancel() {
                postError("update ttsinfo request canceled.");
            }

        });
    }

    private void postSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callback field is read when the posted task runs, not when the response
                // arrives.
                callback.success();
            }
        });
    }

    private void postError(String errMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.error(errMsg);
            }
        });
    }

    public interface IUpdateTtsCallback{
        void success();
        void error(String errMsg);
    }

}
