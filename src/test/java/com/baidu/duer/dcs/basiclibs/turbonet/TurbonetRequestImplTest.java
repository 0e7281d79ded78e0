package com.baidu.duer.dcs.basiclibs.turbonet;

import android.os.Looper;

import com.baidu.duer.dcs.components.httpagent.HttpRequestFactory;
import com.baidu.duer.dcs.util.http.CallInterface;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.IHttpAgent;
import com.baidu.duer.dcs.util.http.IHttpResponse;
import com.baidu.duer.dcs.util.http.callback.ResponseCallback;
import com.baidu.duer.dcs.util.http.callback.SimpleCallback;
import com.baidu.duer.dcs.util.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurbonetRequestImplTest {
    private StandInServer server;
    private IHttpAgent agent;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        HttpConfig.setAccessToken("");
        agent = HttpRequestFactory.getHttpAgent();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void simpleRequestReachesTheServerAndReturnsItsAnswer() throws Exception {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        byte[] body = "{\"cuid\":\"device-1\",\"client_id\":\"c1\",\"code\":\"x\"}".getBytes("UTF-8");
        agent.simpleRequest("POST", HttpConfig.API_HOST + "/device/oauthByClientId",
                Collections.singletonMap("X-From", "test"), body, new SimpleCallback() {
                    @Override
                    public void onResponse(IHttpResponse response) {
                        try {
                            answers.add(response.code() + " " + response.body().string());
                        } catch (Exception e) {
                            answers.add(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(CallInterface call, Exception e) {
                        answers.add("failure " + e);
                    }

                    @Override
                    public void onCancel() {
                        answers.add("cancel");
                    }
                });

        StandInServer.Received received = server.takeRequest("/device/oauthByClientId", 5000);
        assertEquals("POST", received.method);
        assertEquals("test", received.header("X-From"));
        assertEquals("application/octet-stream", received.header("Content-Type"));
        assertEquals("c1", received.json().getString("client_id"));
        String answer = answers.poll(5, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("200 "));
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals(0, json.getInt("status"));
        assertTrue(json.getJSONObject("data").getString("access_token").length() > 0);
    }

    @Test
    public void nonSuccessAnswerReachesOnErrorWithItsCode() throws Exception {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        agent.postString(HttpConfig.DEVICE_API_HOST + "/saiya/device/updateTTSInfoByToken", "not json", null,
                new ResponseCallback() {
                    @Override
                    public void onError(CallInterface call, Exception e, int code, int id) {
                        results.add("error " + code + " " + e.getMessage());
                    }

                    @Override
                    public void onResponse(IHttpResponse response, int id) {
                        results.add("response " + response.code());
                    }
                });

        assertEquals("text/plain;charset=utf-8",
                server.takeRequest("/saiya/device/updateTTSInfoByToken", 5000).header("Content-Type"));
        String result = awaitOnMain(results);
        assertTrue(result, result.startsWith("error 400 ") && result.endsWith("code is : 400"));
    }

    @Test
    public void directivesAndPingAreSilentWithoutTokenAndDirectivesCancelByTag() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(CallInterface call, Exception e, int code, int id) {
                events.add("error " + code);
            }

            @Override
            public void onResponse(IHttpResponse response, int id) {
                events.add("response " + response.code() + " " + response.request().tag());
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        };
        agent.getDirectives(60000, callback);
        agent.getPing(null, callback);
        assertNull(server.takeRequest("/dcs/v1/directives", 300));
        assertNull(server.takeRequest("/dcs/v1/ping", 10));

        HttpConfig.setAccessToken("token-1");
        agent.getDirectives(60000, callback);
        StandInServer.Received received = server.takeRequest("/dcs/v1/directives", 5000);
        assertNotNull(received);
        assertEquals("Bearer token-1", received.header("Authorization"));
        assertEquals("device-1", received.header("dueros-device-id"));
        assertEquals("response 200 directives", awaitOnMain(events));

        agent.cancelRequest("directives");
        assertEquals("cancel", awaitOnMain(events));

        agent.getPing(null, callback);
        assertEquals("response 200 ping", awaitOnMain(events));
    }

    @Test
    public void aSuccessWhoseParseFailsReachesOnErrorAlone() throws Exception {
        HttpConfig.setAccessToken("token-1");
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        agent.getPing(null, new ResponseCallback() {
            @Override
            public IHttpResponse parseNetworkResponse(IHttpResponse response, int id) throws Exception {
                throw new JSONException("not the expected answer");
            }

            @Override
            public void onError(CallInterface call, Exception e, int code, int id) {
                events.add("error " + code + " " + e.getMessage());
            }

            @Override
            public void onResponse(IHttpResponse response, int id) {
                events.add("response " + response.code());
            }

            @Override
            public void onAfter(int id) {
                events.add("after");
            }
        });

        assertEquals("error 200 not the expected answer", awaitOnMain(events));
        assertEquals("after", awaitOnMain(events));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.isEmpty());
    }

    /**
     * DcsCallback results are posted to the main looper: run it until one comes.
     */
    private static String awaitOnMain(BlockingQueue<String> queue) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String value = queue.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
