/*
 * Obtains an access token by QR-code login and leaves the presentation of the code to subclasses.
 * When no valid token is cached, getToken asks the account service for a QR code image for
 * clientId and hands a successful result to the abstract onResult. Subclasses can then call
 * qrLoginStatusCheck with a channel id and the dialog showing the code. A confirmed login saves
 * the session bduss and requests an OAuth token, which is stored and reported on the main thread
 * through the callback and the optional IStoreRefreshToken. The QR-image and login-check failures
 * show a toast, and every onFailure path reports onError.
 */
package com.baidu.duer.dcs.oauth.api.passport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.systeminterface.IOauth;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.oauth.view.QrCodeImageDialog;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.QrLoginStatusCheckCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.QrLoginStstusCheckDTO;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.OAuthResult;
import com.baidu.sapi2.result.QrLoginStatusCheckResult;
import com.baidu.sapi2.result.SapiResult;

import java.util.HashMap;

/**
 * 二维码
 */
public abstract class PassportQrCodeLogin implements IOauth {
    private static final String TAG = PassportQrCodeLogin.class.getName();
    private SimpleAccessTokenManager accessTokenManager;
    private Context context;
    /**
     * Protected so that subclasses can also post work to the main thread, as the failure and token
     * callbacks here do.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private String clientId;
    private IStoreRefreshToken iStoreRefreshToken;

    public PassportQrCodeLogin(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
        accessTokenManager = new SimpleAccessTokenManager();
    }

    @Override
    public void getToken(final IOauthCallback callback) {
        if (accessTokenManager.isValid()) {
            LogUtil.dc("accessToken", "accessToken not Expired");
            if (callback != null) {
                callback.onSucceed(accessTokenManager.getAccessToken());
            }
            return;
        }
        LogUtil.dc("accessToken", "accessToken  Expired");
        generateQrCode(callback);
    }

    @Override
    public void clearAccessToken() {
        OauthSPUtil.clearAll(context);
    }

    public void setIStoreRefreshToken(IStoreRefreshToken iStoreRefreshToken) {
        this.iStoreRefreshToken = iStoreRefreshToken;
    }

    private void getAccessToken(final IOauthCallback callback) {
        // Sends the SDK session's bduss. It is reached only after a confirmed QR login, when the
        // session holds that bduss.
        SapiAccountManager.getInstance().getAccountService().oauth(new SapiCallback<OAuthResult>() {
            @Override
            public void onStart() {
                LogUtil.dc(TAG, "授权中...");
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(OAuthResult oAuthResult) {
                handleAccessTokenSuccess(oAuthResult);
            }

            @Override
            public void onFailure(OAuthResult oAuthResult) {
                handleAccessTokenFailure(oAuthResult);
            }

            void handleAccessTokenSuccess(final OAuthResult oAuthResult) {
                HashMap<String, String> map = new HashMap<>();
                map.put("access_token", oAuthResult.accessToken);
                // expiresIn is kept as a decimal string; for example, 7200 becomes "7200".
                map.put("expires_in", String.valueOf(oAuthResult.expiresIn));
                // The token is stored before notification, even with a null callback. The listener
                // is notified only inside the posted task, right after onSucceed.
                accessTokenManager.storeTokenInfo(map);
                LogUtil.dc(TAG, "getAccessToken onSuccess()");
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(accessTokenManager.getAccessToken());
                            // 回调给第三方，可以用这里的结果，refresh token
                            if (iStoreRefreshToken != null) {
                                iStoreRefreshToken.storeAuthToken(clientId, oAuthResult);
                            }
                        }
                    });
                }
            }

            void handleAccessTokenFailure(final OAuthResult oAuthResult) {
                // Nothing is stored on failure; the result message goes to onError.
                LogUtil.dc(TAG, "getAccessToken onFailure()" + oAuthResult.getResultMsg());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(oAuthResult.getResultMsg());
                        }
                    });
                }
            }
        }, SapiAccountManager.getInstance().getSession().bduss, clientId);
    }

    //获取二维码图片
    private void generateQrCode(final IOauthCallback callback) {
        // Requests a QR code image for clientId. The onStart and onFinish hooks do nothing.
        SapiAccountManager.getInstance()
          .getAccountService()
          .getQrCodeImage(clientId, new SapiCallback<GetQrCodeImageResult>() {
              @Override
              public void onStart() {
              }

              @Override
              public void onFinish() {
              }

              @Override
              public void onSuccess(GetQrCodeImageResult result) {
                  handleQrCodeSuccess(result);
              }

              @Override
              public void onFailure(GetQrCodeImageResult result) {
                  handleQrCodeFailure(result);
              }

              void handleQrCodeSuccess(final GetQrCodeImageResult result) {
                  // An empty imageUrl ends the flow silently: neither onResult nor the callback is
                  // called.
                  if (!TextUtils.isEmpty(result.imageUrl)) {
                      onResult(result, callback);
                  }
              }

              void handleQrCodeFailure(final GetQrCodeImageResult result) {
                  // On failure a short toast with message and code, e.g. "msg(code)", is
                  // shown and the callback gets onError.
                  Toast.makeText(context, String.format("%s(%d)", result.getResultMsg(), result.getResultCode()), Toast.LENGTH_SHORT)
                    .show();
                  if (callback != null) {
                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                              callback.onError(result.getResultMsg());
                          }
                      });
                  }
              }
          });
    }

    /**
     * Called only when the QR result has a non-empty imageUrl. The same callback is passed
     * through, so an implementation can hand it on to qrLoginStatusCheck.
     */
    protected abstract void onResult(GetQrCodeImageResult result, IOauthCallback callback);

    /**
     * Asks the account service to check the login for channelId. The dialog is dismissed when the
     * check succeeds or fails, and callback receives either the token or the error.
     */
    protected void qrLoginStatusCheck(String channelId, final QrCodeImageDialog dialog,
                                      final IOauthCallback callback) {
        QrLoginStstusCheckDTO dto = new QrLoginStstusCheckDTO();
        dto.channelId = channelId;
        SapiAccountManager.getInstance()
          .getAccountService()
          .qrLoginStatusCheck(new QrLoginStatusCheckCallback() {
              @Override
              public void onStart() {
              }

              @Override
              public void onFinish() {
              }

              @Override
              public void onSuccess(QrLoginStatusCheckResult result) {
                  handleLoginSuccess(result);
              }

              @Override
              public void onFailure(QrLoginStatusCheckResult result) {
                  handleLoginFailure(result);
              }

              @Override
              public void onScanQrCodeDone(QrLoginStatusCheckResult result) {
                  Toast.makeText(context, String.format("手机端扫码完成（%s：%d)", result.getResultMsg(), result.getResultCode()), Toast.LENGTH_SHORT)
                    .show();
              }

              void handleLoginSuccess(QrLoginStatusCheckResult result) {
                  // 确认登录成功
                  if (result.status == 0) {
                      PreferenceUtil.put(context, "dueros_bduss", SapiAccountManager.getInstance()
                        .getSession().bduss);
                      getAccessToken(callback);
                  }
                  // Runs for every status, so the dialog closes even while the token request is
                  // still in flight.
                  dialog.dismiss();
              }

              void handleLoginFailure(final QrLoginStatusCheckResult result) {
                  // 扫码登录失败，请重新登录
                  dialog.dismiss();
                  Toast.makeText(context, String.format("登录失败（%s：%d)", result.getResultMsg(), result.getResultCode()), Toast.LENGTH_SHORT)
                    .show();
                  // Stops the account service's QR login status check after a failure.
                  SapiAccountManager.getInstance().getAccountService().stopQrLoginStatusCheck();
                  if (callback != null) {
                      handler.post(new Runnable() {
                          @Override
                          public void run() {
                              callback.onError(result.getResultMsg());
                          }
                      });
                  }
              }
          }, dto);
    }
}
