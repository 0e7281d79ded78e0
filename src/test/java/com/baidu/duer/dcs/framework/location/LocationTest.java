package com.baidu.duer.dcs.framework.location;

import com.baidu.duer.dcs.framework.DcsFramework;
import com.baidu.duer.dcs.framework.RecordingDcsClient;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.MessageIdHeader;
import com.baidu.duer.dcs.util.message.Payload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void theHandlersPositionGoesIntoTheLocationContextAndTheStatistics() throws Exception {
        List<String> statistics = RecordingDcsClient.recordStatistics();
        RecordingDcsClient client = new RecordingDcsClient();
        DcsFramework framework = new DcsFramework();
        framework.setDcsClient(client);

        framework.sendEvent(event(), null);
        assertNull(gpsState(client.next()).optJSONObject("payload").opt("longitude"));

        framework.getLocation().registerLocationHandler(new Location.LocationHandler() {
            @Override
            public double getLongitude() {
                return 116.4;
            }

            @Override
            public double getLatitude() {
                return 39.9;
            }

            @Override
            public String getCity() {
                return "北京";
            }

            @Override
            public Location.EGeoCoordinateSystem getGeoCoordinateSystem() {
                return Location.EGeoCoordinateSystem.BD09LL;
            }
        });
        framework.sendEvent(event(), null);

        JSONObject payload = gpsState(client.next()).getJSONObject("payload");
        assertEquals(116.4, payload.getDouble("longitude"), 0);
        assertEquals(39.9, payload.getDouble("latitude"), 0);
        assertEquals("BD09LL", payload.getString("geoCoordinateSystem"));
        assertEquals("[initLocation[BD09LL, 116.4, 39.9, 北京]]", statistics.toString());
    }

    private static Event event() {
        return new Event(new MessageIdHeader("ai.dueros.device_interface.system", "SynchronizeState"), new Payload());
    }

    private static JSONObject gpsState(JSONObject body) throws Exception {
        JSONArray contexts = body.getJSONArray("clientContext");
        for (int i = 0; i < contexts.length(); i++) {
            JSONObject header = contexts.getJSONObject(i).getJSONObject("header");
            if (header.getString("namespace").equals("ai.dueros.device_interface.location")) {
                assertEquals("GpsState", header.getString("name"));
                return contexts.getJSONObject(i);
            }
        }
        throw new AssertionError("no location context in " + body);
    }
}
