package com.baidu.duer.dcs.framework.location.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.duer.dcs.util.message.Payload;

public class LocationPayload extends Payload {

    public double longitude;

    public double latitude;

    public String geoCoordinateSystem;

    public LocationPayload(double longitude, double latitude, String geoCoordinateSystem) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.geoCoordinateSystem = geoCoordinateSystem;
    }

    protected LocationPayload(Parcel in) {
        super(in);
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.geoCoordinateSystem = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeString(this.geoCoordinateSystem);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LocationPayload> CREATOR = new Parcelable.Creator<LocationPayload>() {

        protected LocationPayload createFromParcelInternal(Parcel in) {
            return new LocationPayload(in);
        }

        protected LocationPayload[] newArrayInternal(int size) {
            return new LocationPayload[size];
        }

        public LocationPayload[] newArray(int size) {
            return this.newArrayInternal(size);
        }

        public LocationPayload createFromParcel(Parcel source) {
            return this.createFromParcelInternal(source);
        }
    };

}
