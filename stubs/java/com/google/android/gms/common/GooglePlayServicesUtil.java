// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services). A plain
// stand-in: Play services always count as present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
