package com.baidu.sapi2;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;
import com.baidu.sapi2.result.SapiResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the passport sign-in service's account service: the oauth exchange of a session
 * for an access token, the QR-code image and the QR login status check. The service is reached
 * over HTTP beside the SDK's token endpoints (HttpConfig.API_HOST), where it answers
 * {"status":0,"data":{..}} or {"status":N,"msg":".."}. Requests run in the background; every
 * result reaches the caller on the main thread.
 */
public class SapiAccountService {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * How often the QR login state is asked for, in ms.
     */
    private static final long QR_STATUS_INTERVAL = 300;

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private volatile Thread qrStatusCheck;

    /**
     * Exchanges the session's BDUSS for an access token of clientId.
     */
    public void oauth(final SapiCallback<OAuthResult> callback, final String bduss, final String clientId) {
        final OAuthResult result = new OAuthResult();
        request(callback, result, new Call() {
            @Override
            public void send() throws Exception {
                JSONObject body = new JSONObject().put("client_id", clientId).put("scope", "basic");
                JSONObject data = data("/device/oauthByCookie", body, "BDUSS=" + bduss);
                result.accessToken = data.getString("access_token");
                result.expiresIn = Integer.parseInt(data.getString("expires_in"));
            }
        });
    }

    public void getQrCodeImage(final String clientId, final SapiCallback<GetQrCodeImageResult> callback) {
        final GetQrCodeImageResult result = new GetQrCodeImageResult();
        request(callback, result, new Call() {
            @Override
            public void send() throws Exception {
                JSONObject data = data("/passport/qrcode", new JSONObject().put("client_id", clientId), null);
                result.channelId = data.getString("channel_id");
                result.imageUrl = data.getString("image_url");
            }
        });
    }

    /**
     * Follows the channel's login state until the phone confirms (the session is then signed in),
     * the service fails, or stopQrLoginStatusCheck is called. A new check replaces a running one.
     */
    public void qrLoginStatusCheck(final QrLoginStatusCheckCallback callback, final QrLoginStstusCheckDTO dto) {
        stopQrLoginStatusCheck();
        Thread check = new Thread("sapi-qr-status") {
            @Override
            public void run() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                boolean scanned = false;
                while (qrStatusCheck == this) {
                    final QrLoginStatusCheckResult result = new QrLoginStatusCheckResult();
                    try {
                        JSONObject data = data("/passport/qrcode/status?channel_id="
                                + URLEncoder.encode(dto.channelId, "UTF-8"), null, null);
                        String state = data.getString("state");
                        if ("confirmed".equals(state)) {
                            SapiAccountManager.getInstance().setSession(new SapiAccount(data.getString("bduss")));
                            result.status = 0;
                            result.setResult(SapiResult.RESULT_CODE_SUCCESS, "登录成功");
                            finish(callback, result, true);
                            return;
                        }
                        if ("scanned".equals(state) && !scanned) {
                            scanned = true;
                            result.setResult(SapiResult.RESULT_CODE_SUCCESS, "扫码成功");
                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onScanQrCodeDone(result);
                                }
                            });
                        }
                        Thread.sleep(QR_STATUS_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        if (qrStatusCheck == this) {
                            failed(result, e);
                            finish(callback, result, false);
                        }
                        return;
                    }
                }
            }
        };
        check.setDaemon(true);
        qrStatusCheck = check;
        check.start();
    }

    public void stopQrLoginStatusCheck() {
        Thread check = qrStatusCheck;
        qrStatusCheck = null;
        if (check != null) {
            check.interrupt();
        }
    }

    // ---------------------------------------------------------------- HTTP

    interface Call {
        /**
         * Sends the request and fills the result from the answer; throws when it fails.
         */
        void send() throws Exception;
    }

    /**
     * A service answer with a status other than 0.
     */
    static class StatusException extends Exception {
        final int status;

        StatusException(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    static <T extends SapiResult> void request(final SapiCallback<T> callback, final T result, final Call call) {
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = false;
                try {
                    call.send();
                    result.setResult(SapiResult.RESULT_CODE_SUCCESS, "成功");
                    succeeded = true;
                } catch (Exception e) {
                    failed(result, e);
                }
                finish(callback, result, succeeded);
            }
        });
    }

    static void failed(SapiResult result, Exception e) {
        if (e instanceof StatusException) {
            result.setResult(((StatusException) e).status, e.getMessage());
        } else {
            result.setResult(SapiResult.ERROR_CODE_NETWORK_FAILED, "网络请求失败: " + e);
        }
    }

    static <T> void finish(final SapiCallback<T> callback, final T result, final boolean succeeded) {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (succeeded) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(result);
                }
                callback.onFinish();
            }
        });
    }

    static void onMain(Runnable runnable) {
        MAIN.post(runnable);
    }

    /**
     * POSTs body (GET without one) to the service path and gives the answer's data.
     */
    static JSONObject data(String path, JSONObject body, String cookie)
            throws IOException, JSONException, StatusException {
        Request.Builder builder = new Request.Builder().url(HttpConfig.API_HOST + path);
        if (body != null) {
            builder.post(RequestBody.create(JSON, body.toString()));
        }
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        Response response = CLIENT.newCall(builder.build()).execute();
        try {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + text);
            }
            JSONObject answer = new JSONObject(text);
            int status = answer.optInt("status");
            if (status != 0) {
                throw new StatusException(status, answer.optString("msg"));
            }
            return answer.getJSONObject("data");
        } finally {
            response.close();
        }
    }
}
