package com.baidu.duer.dcs.oauth.api.silent;

import android.content.Context;

import com.baidu.duer.dcs.oauth.api.OauthResults;
import com.baidu.duer.dcs.oauth.api.OauthSPUtil;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SilentLoginImplTest {
    private static final String TOKEN_PATH = "/device/oauthByClientId";
    private StandInServer server;
    private Context context;
    private final OauthResults results = new OauthResults();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        context = SystemServiceManager.getAppContext();
        OauthSPUtil.clearAll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getTokenStoresTheServersTokenWithItsExpiryThenAnswersFromTheCache() throws Exception {
        long before = System.currentTimeMillis();
        new SilentLoginImpl("client-1").getToken(results);

        JSONObject sent = server.takeRequest(TOKEN_PATH, 5000).json();
        assertEquals("client-1", sent.getString("client_id"));
        assertEquals("device-1", sent.getString("cuid"));
        String token = results.await();
        assertTrue(token, token.startsWith("succeed tk."));
        assertEquals(token, "succeed " + OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, ""));
        assertEquals(2592000L * 1000, OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L));
        long createTime = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0L);
        assertTrue(createTime >= before && createTime <= System.currentTimeMillis());

        new SilentLoginImpl("client-1").getToken(results);
        assertEquals(token, results.queue.poll());
        assertNull(server.takeRequest(TOKEN_PATH, 200));
    }

    @Test
    public void errorStatusAndFailedRequestReachOnError() throws Exception {
        // without a device id the server refuses the token
        CommonUtil.setDeviceId(null);
        SilentLoginImpl login = new SilentLoginImpl("client-1");
        login.getToken(results);
        String error = results.await();
        assertTrue(error, error.startsWith("error statue is 1, not 0"));
        assertEquals("", OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, ""));

        CommonUtil.setDeviceId("device-1");
        server.stop();
        login.getToken(results);
        error = results.await();
        assertTrue(error, error.startsWith("error Get token request fail, "));
    }

    @Test
    public void storedTokenExpiresByCreateTimeAndExpiresInAndClearAccessTokenWipesIt() throws Exception {
        SilentLoginImpl login = new SilentLoginImpl("client-1");
        login.getToken(results);
        String token = results.await();
        server.takeRequest(TOKEN_PATH, 5000);
        long expiresIn = (long) OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L);

        OauthSPUtil.put(context, OauthSPUtil.KEY_CREATE_TIME, System.currentTimeMillis() - expiresIn + 1000);
        login.getToken(results);
        assertEquals(token, results.queue.poll());

        OauthSPUtil.put(context, OauthSPUtil.KEY_CREATE_TIME, System.currentTimeMillis() - expiresIn - 1);
        login.getToken(results);
        assertNotNull(server.takeRequest(TOKEN_PATH, 5000));
        assertEquals(token, results.await());

        login.clearAccessToken();
        assertEquals("", OauthSPUtil.get(context, OauthSPUtil.KEY_ACCESS_TOKEN, ""));
        assertEquals(0L, OauthSPUtil.get(context, OauthSPUtil.KEY_EXPIRES_IN, 0L));
        assertEquals(0L, OauthSPUtil.get(context, OauthSPUtil.KEY_CREATE_TIME, 0L));
        login.getToken(results);
        assertNotNull(server.takeRequest(TOKEN_PATH, 5000));
        assertTrue(results.await().startsWith("succeed "));
    }
}
