package com.baidu.duer.dcs.ces;

import com.baidu.duer.dcs.ces.event.Flow;
import com.baidu.duer.dcs.ces.event.ICESContext;
import com.baidu.duer.dcs.ces.event.ICESUploader;
import com.baidu.duer.dcs.ces.util.CesPreferences;
import com.baidu.duer.dcs.ces.util.Md5Utils;
import com.baidu.duer.dcs.framework.ces.CesBaseInfo;
import com.baidu.duer.dcs.framework.ces.CesDynamicInfo;
import com.baidu.duer.dcs.framework.ces.CesUploader;
import com.baidu.duer.dcs.router.ICES;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.statistics.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.http.HttpConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The CES engine uploading to the stand-in server's log endpoint, and the SDK statistics riding on it.
 */
@RunWith(RobolectricTestRunner.class)
public class CESTest {
    private static final String LOG = "/saiya/log";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointSdkHere();
        CES.init(RuntimeEnvironment.getApplication(), new TestCesContext());
        CesPreferences.getInstance().edit().clear().commit();
    }

    @After
    public void tearDown() {
        CES.release();
        Router.instance().release();
        server.stop();
    }

    @Test
    public void eventAndFlowAreStoredThenUploadedThroughTheRouter() throws Exception {
        // a non-real-time upload just happened, so new data waits for upload()
        CesPreferences.getInstance().putLong("ubc_last_upload_non_real", System.currentTimeMillis());
        Router.instance().addComponent(ICES.class.getSimpleName(), new CESImpl());
        ICES ces = (ICES) Router.instance().getComponent(ICES.class.getSimpleName());

        ces.onEvent("100", "{\"k\":\"v\"}");
        Flow flow = (Flow) ces.beginFlow("200", "{\"page\":\"home\"}");
        flow.addEvent("201", "{\"step\":1}");
        flow.end();
        assertNull(server.takeRequest(LOG, 300));
        ces.upload();

        JSONObject body = server.takeRequest(LOG, 5000).json();
        JSONArray data = body.getJSONArray("data");
        assertEquals(Md5Utils.md5(data.toString().getBytes(), true), body.getJSONObject("metadata").getString("md5"));
        assertEquals("client-1", body.getString("client_id"));
        assertEquals(0, body.getInt("real"));
        JSONObject event = data.getJSONObject(0);
        assertEquals(100, event.getInt("type"));
        assertEquals("v", event.getJSONObject("content").getString("k"));
        assertEquals("Beijing", event.getString("city"));
        JSONObject flowEntry = data.getJSONObject(1);
        assertEquals(200, flowEntry.getInt("type"));
        assertEquals("home", flowEntry.getJSONObject("content").getString("page"));
        JSONObject step = flowEntry.getJSONArray("event_list").getJSONObject(0);
        assertEquals("201", step.getString("id"));
        assertEquals(1, step.getJSONObject("content").getInt("step"));
        assertEquals(2, data.length());
    }

    @Test
    public void aFlowStepInPlainTextLeavesTheOtherEntriesConverted() throws Exception {
        CesPreferences.getInstance().putLong("ubc_last_upload_non_real", System.currentTimeMillis());
        Flow first = CES.beginFlow("200", "{\"page\":\"home\"}");
        first.addEvent("201", "tapped");
        first.end();
        CES.beginFlow("202", "{\"page\":\"list\"}").end();
        CES.upload();

        JSONArray data = server.takeRequest(LOG, 5000).json().getJSONArray("data");
        assertEquals("tapped", data.getJSONObject(0).getJSONArray("event_list").getJSONObject(0).getString("content"));
        assertEquals("list", data.getJSONObject(1).getJSONObject("content").getString("page"));
    }

    @Test
    public void failedUploadIsKeptAndSentAgainByUploadFailedData() throws Exception {
        String host = HttpConfig.CES_HOST;
        HttpConfig.CES_HOST = host + "/down"; // answered 404
        CES.onEvent("100", "{\"k\":\"v\"}");
        JSONObject failed = server.takeRequest("/down" + LOG, 5000).json();
        HttpConfig.CES_HOST = host;

        StandInServer.Received resent = null;
        for (int i = 0; i < 50 && resent == null; i++) { // until the failure is recorded
            CES.uploadFailedData();
            resent = server.takeRequest(LOG, 100);
        }
        assertNotNull(resent);
        JSONObject body = resent.json();
        assertEquals(failed.getJSONArray("data").toString(), body.getJSONArray("data").toString());
        assertEquals(failed.getJSONObject("metadata").getString("md5"), body.getJSONObject("metadata").getString("md5"));
    }

    @Test
    public void statisticsReachCesWithTheirEventTypes() throws Exception {
        Router.instance().addComponent(IDCSStatistics.class.getSimpleName(), new DCSStatisticsImpl());
        IDCSStatistics statistics = (IDCSStatistics) Router.instance()
                .getComponent(IDCSStatistics.class.getSimpleName());
        statistics.init("test-from", "client-1");

        // wake-up and error are real-time ids: each is sent at once
        statistics.reportWakeUp("xiaodu", false, IDCSStatistics.IDLE_WAKEUP, System.currentTimeMillis());
        JSONObject wakeUp = firstEntry();
        assertEquals(4005, wakeUp.getInt("type"));
        assertEquals("xiaodu", wakeUp.getJSONObject("content").getString("event_value"));
        assertEquals("2", wakeUp.getJSONObject("content").getString("event_type"));

        statistics.reportError("msg-1", "ListenStarted", 0, "timeout", IDCSStatistics.EVENT_FLAG_RESPONSE_ERROR_104);
        JSONObject error = firstEntry();
        assertEquals(301, error.getInt("type"));
        JSONObject content = error.getJSONObject("content");
        assertEquals("-1", content.getString("event_value"));
        assertEquals("104", content.getString("event_flag"));
        assertEquals("timeout", content.getJSONObject("description").getString("desc"));
        assertEquals("msg-1", content.getJSONObject("extension").getString("message_id"));

        // install is reported once; it and the contacts upload wait for the next non-real-time upload
        statistics.reportInstall();
        statistics.reportInstall();
        statistics.reportUploadContactInfo(1000L, 200, 2000L, 2L);
        CES.upload();
        JSONArray data = server.takeRequest(LOG, 5000).json().getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals(4101, data.getJSONObject(0).getInt("type"));
        assertEquals(114, data.getJSONObject(1).getInt("type"));
        JSONObject extension = data.getJSONObject(1).getJSONObject("content").getJSONObject("extension");
        assertEquals("1000", extension.getString("lastinserttime"));
        assertEquals("2000", extension.getString("uploadtime"));
    }

    private JSONObject firstEntry() throws Exception {
        return server.takeRequest(LOG, 5000).json().getJSONArray("data").getJSONObject(0);
    }

    /**
     * Stands in for CESContextImpl, which takes from, client id and location from DcsSdkImpl.
     */
    private static class TestCesContext implements ICESContext {
        @Override
        public ICESUploader newCESUploaderInstance() {
            return new CesUploader();
        }

        @Override
        public boolean isCesDebug() {
            return false;
        }

        @Override
        public JSONObject getCommonInfo() {
            return new CesBaseInfo("test-from", "client-1", "wgs84").toJson();
        }

        @Override
        public JSONObject getDynamicCommonInfo() {
            return new CesDynamicInfo(116.4, 39.9, "Beijing").toJson();
        }

        @Override
        public String getCESUploadUrl() {
            return HttpConfig.CES_HOST + LOG;
        }

        @Override
        public String getCESUploadIpUrl() {
            return HttpConfig.CES_IP_HOST + LOG;
        }

        @Override
        public String getABTestExpInfos() {
            return "";
        }

        @Override
        public boolean isSampled(String signature) {
            return false;
        }
    }
}
