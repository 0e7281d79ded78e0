package com.baidu.duer.dcs.util;

import android.os.Looper;

import com.baidu.duer.dcs.api.DcsSdkBuilder;
import com.baidu.duer.dcs.api.config.DefaultSdkConfigProvider;
import com.baidu.duer.dcs.api.recorder.PcmAudioRecorderImpl;
import com.baidu.duer.dcs.framework.DcsSdkImpl;
import com.baidu.duer.dcs.framework.TtsOnlineInfo;
import com.baidu.duer.dcs.oauth.api.silent.SilentLoginImpl;
import com.baidu.duer.dcs.util.http.HttpConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TtsInfoHelperTest {
    private static final String PATH = "/saiya/device/updateTTSInfoByToken";
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private StandInServer server;
    private DcsSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        sdk = (DcsSdkImpl) new DcsSdkBuilder().withSdkConfig(new DefaultSdkConfigProvider() {
            @Override
            public String clientId() {
                return "client-1";
            }

            @Override
            public int pid() {
                return 1;
            }
        }).withDeviceId("device-1").withOauth(new SilentLoginImpl("client-1"))
                .withAudioRecorder(new PcmAudioRecorderImpl()).build();
    }

    @After
    public void tearDown() {
        sdk.release();
        server.stop();
    }

    @Test
    public void postsTheSettingsAndReportsByTheAnswersStatus() throws Exception {
        HttpConfig.setAccessToken("token-1");
        update(new TtsOnlineInfo("9", "5", null, "1", null, null, null));

        JSONObject body = server.takeRequest(PATH, 5000).json();
        assertEquals("device-1", body.getString("cuid"));
        assertEquals("client-1", body.getString("client_id"));
        assertEquals("token-1", body.getString("access_token"));
        assertEquals("9", body.getString("tts_volume"));
        assertEquals("1", body.getString("tts_speaker"));
        assertFalse(body.has("tts_pitch"));
        assertEquals("success", awaitOnMain());

        HttpConfig.setAccessToken(null);
        update(new TtsOnlineInfo());
        assertEquals("error statue is 1, not 0.", awaitOnMain());
    }

    private void update(TtsOnlineInfo info) {
        sdk.getInternalApi().updateOnlineTtsInfo("token-1", info, new TtsInfoHelper.IUpdateTtsCallback() {
            @Override
            public void success() {
                results.add("success");
            }

            @Override
            public void error(String errMsg) {
                results.add("error " + errMsg);
            }
        });
    }

    private String awaitOnMain() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String value = results.poll(10, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
