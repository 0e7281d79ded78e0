package com.baidu.duer.dcs.framework.upload.contact;

import android.os.Looper;

import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.util.CommonUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactUploadImplTest {
    private static final String PHONE = "[{\"name\":\"张三\",\"phone\":[\"13800000000\"]},{\"name\":\"Li\",\"phone\":[\"10086\"]}]";
    private static final String WECHAT = "[{\"name\":\"王五\"}]\n";

    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final IUpload.IUploadListener listener = new IUpload.IUploadListener() {
        @Override
        public void onSucceed(int status) {
            results.add(status);
        }

        @Override
        public void onFailed() {
            results.add(Integer.MIN_VALUE);
        }
    };
    private StandInServer server;
    private List<String> statistics;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CommonUtil.setDeviceId("device-1");
        statistics = RecordingDcsClient.recordStatistics();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsAreUploadedEncryptedAndAnUnchangedListIsNotSentAgain() throws Exception {
        ContactUploadImpl upload = new ContactUploadImpl();

        upload.uploadPhoneContacts(PHONE, false, listener);
        assertEquals(0, (int) results.poll(5, TimeUnit.SECONDS));
        JSONObject sent = server.takeRequest("/saiya/Dcscontacts/upload", 1000).json();
        assertEquals("device-1", sent.getString("device_id"));
        assertFalse(sent.getString("contacts").contains("13800000000"));
        assertTrue(statistics.get(0).startsWith("reportUploadContactInfo"));
        shadowOf(Looper.getMainLooper()).idle();

        upload.uploadWechatContacts(WECHAT, listener);
        assertEquals(0, (int) results.poll(5, TimeUnit.SECONDS));
        server.takeRequest("/saiya/Dcswechat/upload", 1000);

        upload.uploadPhoneContacts(PHONE, false, listener);
        upload.uploadWechatContacts(WECHAT, listener);
        assertEquals(-1, (int) results.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, (int) results.poll(5, TimeUnit.SECONDS));
        assertNull(server.takeRequest("/saiya/Dcscontacts/upload", 300));
        assertNull(server.takeRequest("/saiya/Dcswechat/upload", 300));
    }
}
