// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services). A plain
// stand-in: only the success code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
