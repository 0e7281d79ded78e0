package com.baidu.duer.dcs.framework.location;

import com.baidu.duer.dcs.framework.location.message.LocationPayload;
import com.baidu.duer.dcs.router.IDCSStatistics;
import com.baidu.duer.dcs.router.Router;
import com.baidu.duer.dcs.util.message.ClientContext;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.Payload;

import java.io.Serializable;

public class Location implements Serializable {

    public interface LocationHandler {
        double getLongitude();

        double getLatitude();

        String getCity();

        EGeoCoordinateSystem getGeoCoordinateSystem();
    }

    public enum EGeoCoordinateSystem {
        WGS84, BD09LL, BD09MC
    }

    public void registerLocationHandler(LocationHandler locationHandler) {
        this.locationHandler = locationHandler;
        IDCSStatistics component = (IDCSStatistics) Router.instance().getComponent(IDCSStatistics.class.getSimpleName());
        if (component != null) {
            component.initLocation(locationHandler == null ? "" : locationHandler.getGeoCoordinateSystem().toString(), locationHandler == null ? 0 : locationHandler.getLongitude(),
                                   locationHandler == null ? 0 : locationHandler.getLatitude(), locationHandler == null ? "" : locationHandler.getCity());
        }
    }

    public LocationHandler getLocationHandler() {
        return locationHandler;
    }

    private LocationHandler locationHandler;

    public ClientContext clientContext() {
        Header header = new Header("ai.dueros.device_interface.location", "GpsState");
        if (locationHandler != null) {
            double longitude = locationHandler.getLongitude();
            double latitude = locationHandler.getLatitude();
            EGeoCoordinateSystem coordinateSystem = locationHandler.getGeoCoordinateSystem();
            if (longitude != 0 && latitude != 0) {
                final LocationPayload locationPayload = new LocationPayload(longitude, latitude, coordinateSystem.toString());
                return new ClientContext(header, locationPayload);
            } else {
                return new ClientContext(header, new Payload());
            }
        } else {
            return new ClientContext(header, new Payload());
        }
    }
}
