// Stand-in for com.google.android.gms.gcm.GcmReceiver (Google Cloud Messaging). A plain stand-in:
// it passes a received message broadcast (com.google.android.c2dm.intent.RECEIVE) on, with its
// extras, to the app's service that handles that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
    }
}
