package com.baidu.duer.dcs.oauth.api.passport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.duer.dcs.oauth.api.OauthResults;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.oauth.api.SimpleAccessTokenManager;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.duer.oauth.view.QrCodeImageDialog;
import com.baidu.sapi2.result.GetQrCodeImageResult;
import com.baidu.sapi2.result.OAuthResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassportLoginTest {
    private static final String OAUTH_PATH = "/device/oauthByCookie";
    private StandInServer server;
    private Activity activity;
    private final OauthResults results = new OauthResults();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        OauthSPUtil.clearAll(SystemServiceManager.getAppContext());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void normalLoginSignsInAndExchangesTheSessionForAToken() throws Exception {
        PassportNormalLogin login = new PassportNormalLogin(activity, "client-1");
        final BlockingQueue<String> refreshStore = new LinkedBlockingQueue<>();
        login.setIStoreRefreshToken(new IStoreRefreshToken() {
            @Override
            public void storeAuthToken(String clientId, OAuthResult authResult) {
                refreshStore.add(clientId + " " + authResult.accessToken + " " + authResult.expiresIn);
            }
        });
        login.getToken(results);
        signIn("alice", "secret");

        String token = results.await();
        assertTrue(token, token.startsWith("succeed tk."));
        assertEquals(token, "succeed " + new SimpleAccessTokenManager().getAccessToken());
        StandInServer.Received oauth = server.takeRequest(OAUTH_PATH, 0);
        assertEquals("BDUSS=" + PreferenceUtil.get(activity, "dueros_bduss", ""), oauth.header("Cookie"));
        assertEquals("client-1", oauth.json().getString("client_id"));
        assertEquals("client-1 " + token.substring("succeed ".length()) + " 2592000", refreshStore.poll());
    }

    @Test
    public void normalLoginFailureAndCancelReachOnError() throws Exception {
        PassportNormalLogin login = new PassportNormalLogin(activity, "client-1");
        login.getToken(results);
        signIn("alice", "");
        assertEquals("error 用户名或密码为空", results.await());

        login.getToken(results);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("error 用户取消登录", results.await());
        assertNull(server.takeRequest(OAUTH_PATH, 0));
    }

    @Test
    public void unionLoginSignsInAndItsFailedExchangeReachesOnError() throws Exception {
        LinkedHashMap<String, String> agreement = new LinkedHashMap<>();
        agreement.put("用户协议", server.url() + "/agreement");
        new PassportUnionLogin(activity, "client-1", agreement).getToken(results);
        signIn("bob", "secret");
        String token = results.await();
        assertTrue(token, token.startsWith("succeed tk."));

        new SimpleAccessTokenManager().clearToken();
        new PassportUnionLogin(activity, "", agreement).getToken(results);
        signIn("bob", "secret");
        assertEquals("error Cookie and client_id are required", results.await());
    }

    @Test
    public void unionLoginFailureReachesOnError() throws Exception {
        new PassportUnionLogin(activity, "client-1", new LinkedHashMap<String, String>()).getToken(results);
        signIn("bob", "");
        assertEquals("error 用户名或密码为空", results.await());
    }

    @Test
    public void qrCodeLoginShowsTheDownloadedImageAndDismissesItWhenThePhoneConfirms() throws Exception {
        final BlockingQueue<String> channels = new LinkedBlockingQueue<>();
        PassportQrCodeLogin login = new PassportQrCodeLogin(activity, "client-1") {
            @Override
            protected void onResult(final GetQrCodeImageResult result, final IOauthCallback callback) {
                new ImageDownloadTask().download(result.imageUrl, new ImageDownloadTask.ImageCallback() {
                    @Override
                    public void onResponse(final Bitmap bitmap) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                QrCodeImageDialog dialog = new QrCodeImageDialog(activity, bitmap);
                                dialog.show();
                                qrLoginStatusCheck(result.channelId, dialog, callback);
                                channels.add(result.channelId);
                            }
                        });
                    }
                });
            }
        };
        login.getToken(results);
        String channelId = OauthResults.awaitOnMain(channels);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QrCodeImageDialog && dialog.isShowing());
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(168, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        server.scanQrCode(channelId);
        server.confirmQrLogin(channelId, "carol");
        String token = results.await();
        assertTrue(token, token.startsWith("succeed tk."));
        assertFalse(dialog.isShowing());
        assertEquals("BDUSS=" + PreferenceUtil.get(activity, "dueros_bduss", ""),
                server.takeRequest(OAUTH_PATH, 0).header("Cookie"));
    }

    @Test
    public void qrCodeLoginFailureReachesOnError() throws Exception {
        server.stop();
        new PassportQrCodeLogin(activity, "client-1") {
            @Override
            protected void onResult(GetQrCodeImageResult result, IOauthCallback callback) {
            }
        }.getToken(results);
        String error = results.await();
        assertTrue(String.valueOf(error), error != null && error.startsWith("error 网络请求失败"));
    }

    /**
     * Fills the stand-in's login page and signs in.
     */
    private void signIn(String username, String password) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(page).getView();
        ((EditText) form.getChildAt(0)).setText(username);
        ((EditText) form.getChildAt(1)).setText(password);
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
