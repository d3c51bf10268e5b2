// Stand-in for com.google.android.gms.cast.CastDevice (Google Cast). A plain stand-in: the device
// is read from a route's extras, where the stand-in MediaRouter puts its one device id.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String mDeviceId;

    private CastDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        String deviceId = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE);
        return deviceId == null ? null : new CastDevice(deviceId);
    }

    @Override
    public String toString() {
        return "CastDevice{" + mDeviceId + "}";
    }
}
