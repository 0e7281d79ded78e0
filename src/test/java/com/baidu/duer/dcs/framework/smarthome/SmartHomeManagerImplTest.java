package com.baidu.duer.dcs.framework.smarthome;

import android.os.Looper;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartHomeManagerImplTest {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final ISmartHomeManager.OnManagerListener listener = new ISmartHomeManager.OnManagerListener() {
        @Override
        public void onSuccess(int code, String response) {
            answers.add(code + " " + response);
        }

        @Override
        public void failed(Exception e) {
            answers.add("failed " + e.getMessage());
        }
    };
    private StandInServer server;
    private SmartHomeManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        HttpConfig.setAccessToken("tk1");
        manager = new SmartHomeManagerImpl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceListSceneListAndDeleteGiveTheServersAnswer() throws Exception {
        manager.getDeviceList("light", listener);
        JSONObject data = data(next());
        assertEquals("light", data.getString("type"));
        assertEquals("device-1", data.getString("cuid"));
        assertEquals("AUTHORIZATION=Bearer tk1", server.takeRequest("/saiya/smarthome/devicelist", 1000).header("Cookie"));

        manager.getSceneList(listener);
        assertTrue(data(next()).has("scenes"));

        manager.deviceDelete("lamp-7", listener);
        data = data(next());
        assertEquals("lamp-7", data.getString("device_id"));
        assertTrue(data.getBoolean("deleted"));
    }

    @Test
    public void aRefusedConnectionReachesFailed() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        HttpConfig.SERVICE_HOST = "http://127.0.0.1:" + socket.getLocalPort();
        socket.close();
        manager.getSceneList(listener);
        assertTrue(next().startsWith("failed"));
    }

    private static JSONObject data(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("200 "));
        return new JSONObject(answer.substring(4)).getJSONObject("data");
    }

    private String next() throws Exception {
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answers.poll();
    }
}
