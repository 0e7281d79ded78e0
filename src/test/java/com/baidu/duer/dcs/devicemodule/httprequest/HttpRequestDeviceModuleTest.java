package com.baidu.duer.dcs.devicemodule.httprequest;

import android.os.Looper;

import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.PayloadConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestDeviceModuleTest {
    private final RecordingDcsClient client = new RecordingDcsClient();
    private DcsFramework framework;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        CommonUtil.setDeviceId("device-1");
        framework = new DcsFramework();
        framework.createResponseDispatcher();
        framework.setDcsClient(client);
        HttpRequestDeviceModule module = new HttpRequestDeviceModule(framework.messageSender);
        framework.putDeviceModule(module.getNameSpace(), module);
        PayloadConfig.getInstance().insertPayload(module.supportPayload());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theRequestIsMadeAndItsAnswerSentBack() throws Exception {
        doHttpRequest(server.url() + "/device/oauthByClientId",
                "{\"cuid\":\"device-1\",\"client_id\":\"c1\",\"code\":\"x\"}");

        StandInServer.Received received = server.takeRequest("/device/oauthByClientId", 5000);
        assertEquals("c1", received.json().getString("client_id"));
        assertEquals("yes", received.header("X-Test"));
        JSONObject event = client.next().getJSONObject("event");
        assertEquals("HttpRequestSucceeded", event.getJSONObject("header").getString("name"));
        JSONObject payload = event.getJSONObject("payload");
        assertEquals("tok", payload.getString("token"));
        assertEquals("200", payload.getString("code"));
        assertEquals("TEXT", payload.getJSONObject("body").getString("dataType"));
        JSONObject answer = new JSONObject(payload.getJSONObject("body").getString("data"));
        assertTrue(answer.getJSONObject("data").getString("access_token").startsWith("tk."));
    }

    @Test
    public void aRefusedRequestSendsFailed() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();

        doHttpRequest("http://127.0.0.1:" + closedPort + "/x", "{}");

        JSONObject event = client.next().getJSONObject("event");
        assertEquals("HttpRequestFailed", event.getJSONObject("header").getString("name"));
        assertEquals("tok", event.getJSONObject("payload").getString("token"));
        assertEquals("OTHER", event.getJSONObject("payload").getString("reason"));
    }

    @Test
    public void aTextAnswerIsSentBackWithItsLineBreaks() throws Exception {
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/text", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "line 1\nline 2\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        text.start();
        try {
            doHttpRequest("http://127.0.0.1:" + text.getAddress().getPort() + "/text", "{}");

            JSONObject payload = client.next().getJSONObject("event").getJSONObject("payload");
            assertEquals("line 1\nline 2\n", payload.getJSONObject("body").getString("data"));
        } finally {
            text.stop(0);
        }
    }

    private void doHttpRequest(String url, String body) throws Exception {
        JSONObject payload = new JSONObject().put("token", "tok").put("url", url).put("method", "POST")
                .put("headers", new JSONObject().put("X-Test", "yes"))
                .put("body", new JSONObject().put("dataType", "TEXT").put("data", body));
        framework.dcsResponseDispatcher.onResponseBody(DcsResponseBody.parse("{\"directive\":{\"header\":{"
                + "\"namespace\":\"ai.dueros.device_interface.http\",\"name\":\"DoHttpRequest\",\"messageId\":\"m1\"},"
                + "\"payload\":" + payload + "}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
