/*
 * Obtains an OAuth access token for clientId by QR-code login through the passport SDK, leaving
 * display of the code to a subclass. getToken returns the cached token when the token manager
 * reports it valid; otherwise generateQrCode requests a QR image and passes a non-empty result to
 * the abstract onResult. qrLoginStatusCheck, available to subclasses, checks a channel's scan
 * status; status 0 saves the session bduss and runs getAccessToken, which stores the new token and
 * reports it, and the full OAuth result, on the main thread. Failures from image generation and
 * status checking call onError directly, without posting through handler.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.chenxiaojian.oauth.view.QrCodeImageDialog;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;

import java.util.HashMap;

public abstract class PassportQrCodeLogin implements IOauth {
    /**
     * Protected and bound to the main looper, so subclasses can post UI work to the same thread
     * used for token callbacks.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private static final String TAG = PassportQrCodeLogin.class.getName();
    private Context context;
    private SimpleAccessTokenManager accessTokenManager;
    private String clientId;
    /**
     * Null until setIStoreRefreshToken is called; while null, the OAuth result is not forwarded.
     */
    private IStoreRefreshToken iStoreRefreshToken;

    public PassportQrCodeLogin(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        accessTokenManager = new SimpleAccessTokenManager();
    }


    @Override
    public void getToken(IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            Log.d("accessToken", "accessToken not Expired");
            // Answered synchronously on the caller's thread; a null callback gets nothing.
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        // do refresh accessToken
        Log.d("accessToken", "accessToken  Expired");
        // The callback is carried through generateQrCode into onResult; whether it is answered
        // after that depends on the subclass.
        generateQrCode(callback);

    }

    @Override
    public void clearAccessToken() {
        OauthSPUtil.clearAll(context);
    }

    public void setIStoreRefreshToken(IStoreRefreshToken iStoreRefreshToken) {
        this.iStoreRefreshToken = iStoreRefreshToken;
    }

    /**
     * Called only from a status-0 scan result, so the session bduss it sends has just been set by
     * the QR login.
     */
    private void getAccessToken(final IOauthCallback callback) {
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onSuccess(final OAuthResult result) {
                HashMap<String, String> authHashMap = new HashMap<>();
                authHashMap.put("access_token", result.accessToken);
                // expiresIn is kept as a decimal string, e.g. 3600 becomes "3600".
                authHashMap.put("expires_in", String.valueOf(result.expiresIn));
                // Stored before posting, so the posted runnable reads the fresh token back from
                // the manager.
                accessTokenManager.storeTokenInfo(authHashMap);
                Log.i(TAG, "getAccessToken onSuccess()");
                // With a null callback nothing is posted, so storeAuthToken is skipped too even
                // when a store is set.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The caller receives the token before the full result, with clientId,
                            // is handed to the store.
                            callback.onSucceed(accessTokenManager.getAccessToken());
                            if (iStoreRefreshToken != null) {
                                iStoreRefreshToken.storeAuthToken(clientId, result);
                            }

                        }
                    });
                }

            }

            @Override
            public void onFailure(final OAuthResult result) {
                Log.i(TAG, "getAccessToken onFailure()" + result.getResultMsg());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(result.getResultMsg());
                        }
                    });
                }
            }

            public void onStart() {
                Log.i(TAG, "授权中...");
            }

            public void onFinish() {
            }
        }, SapiAccountManager.getInstance().getSession().bduss, clientId);
    }

    /**
     * onResult is reached only when the SDK returns a non-empty image URL. A failure is shown as a
     * toast with its message and code, and is also passed to the callback's onError.
     */
    private void generateQrCode(final IOauthCallback callback) {
        SapiAccountManager.getInstance().getAccountService().getQrCodeImage(clientId,
                new SapiCallback<GetQrCodeImageResult>() {
                    @Override
                    public void onSuccess(GetQrCodeImageResult result) {
                        // With an empty or null imageUrl the callback is not called either, so the
                        // request ends without any answer.
                        if (!TextUtils.isEmpty(result.imageUrl)) {
                            onResult(result, callback);
                        }
                    }

                    @Override
                    public void onFailure(GetQrCodeImageResult result) {
                        // Formatted as message(code), e.g. message "timeout" with code 5 shows
                        // "timeout(5)".
                        Toast.makeText(context, String.format("%s(%d)", result.getResultMsg(), result.getResultCode()),
                                Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            // Called directly on whatever thread the SDK uses, unlike the posted
                            // calls in getAccessToken.
                            callback.onError(result.getResultMsg());
                        }
                    }

                    public void onStart() {

                    }

                    public void onFinish() {

                    }
                });

    }

    /**
     * Checks the scan status for channelId. The dialog is dismissed on every success or failure
     * result, and a failure also stops the status check and is passed to the callback's onError.
     */
    protected void qrLoginStatusCheck(String channelId, final QrCodeImageDialog qrCodeImageDialog,
            final IOauthCallback callback) {
        QrLoginStstusCheckDTO qrLoginStstusCheckDTO = new QrLoginStstusCheckDTO();
        qrLoginStstusCheckDTO.channelId = channelId;
        SapiAccountManager.getInstance().getAccountService().qrLoginStatusCheck(new QrLoginStatusCheckCallback() {
            // Only tells the user by toast that the phone scan finished; it neither ends the check
            // nor touches the dialog or callback.
            public void onScanQrCodeDone(QrLoginStatusCheckResult result) {
                Toast.makeText(context,
                        String.format("手机端扫码完成（%s：%d)", result.getResultMsg(), result.getResultCode()),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(QrLoginStatusCheckResult result) {
                // Only status 0 continues to a token; any other status dismisses the dialog
                // without calling the callback.
                if (result.status == 0) {
                    // The bduss comes from the SDK session rather than from result, and is saved
                    // under the same dueros_bduss key the web-login classes use.
                    PreferenceUtil.put(context, "dueros_bduss", SapiAccountManager.getInstance().getSession().bduss);
                    getAccessToken(callback);
                }
                // Dismissal happens right after getAccessToken starts, before its asynchronous
                // result arrives.
                qrCodeImageDialog.dismiss();
            }

            @Override
            public void onFailure(QrLoginStatusCheckResult result) {
                qrCodeImageDialog.dismiss();
                Toast.makeText(context,
                        String.format("登录失败（%s：%d)", result.getResultMsg(), result.getResultCode()),
                        Toast.LENGTH_SHORT).show();
                // Stops the SDK's status checking after a failure; the success path does not call
                // this.
                SapiAccountManager.getInstance().getAccountService().stopQrLoginStatusCheck();
                if (callback != null) {
                    callback.onError(result.getResultMsg());
                }
            }

            public void onStart() {

            }

            public void onFinish() {

            }
        }, qrLoginStstusCheckDTO);
    }

    /**
     * Receives each QR image result that has a non-empty URL, together with the original callback;
     * nothing in this class calls qrLoginStatusCheck, so continuing to a token is left to the
     * subclass.
     */
    protected abstract void onResult(GetQrCodeImageResult result, IOauthCallback callback);
}
